// The SMS packs, one row per pay id.
// Columns: 0 fee SMS "number content", 1 unit price (yuan), 2 fee SMS count,
// 3 title, 4 free SMS "number content" or null, 5 help text
final class SmsPackTable {
	static final String[][] packs = {
		{"10660000 PAY0", "2", "2", "开通后续全部关卡。", "10660001 FREE0",
			"本游戏的后续关卡需付费开通。"},
		{"10660000 PAY1", "1", "3", "购买十条生命。", null,
			"生命用完后可购买生命继续游戏。"},
	};
}
