package unnamed;

/**
 * Reads the condition of an "if": terms "name op number" with op one of = != < > <= >=, joined by
 * '&' or '|' and taken from left to right, e.g. "money>=100&item12>0". Names: random, money,
 * flag, verify, item<id> (its count) and player<id> (1 when that fighter is in the party).
 */
public final class ConditionEvaluator {
	private GameEngine engine;

	public ConditionEvaluator(GameEngine engine) {
		this.engine = engine;
	}

	public final boolean evaluate(String condition) {
		boolean result = false;
		char join = '|';
		int start = 0;
		for (int i = 0; i <= condition.length(); i++) {
			char c = i < condition.length() ? condition.charAt(i) : '|';
			if (c == '&' || c == '|') {
				boolean term = evaluateTerm(condition, start, i);
				result = join == '&' ? result && term : result || term;
				join = c;
				start = i + 1;
			}
		}
		return result;
	}

	private boolean evaluateTerm(String condition, int start, int end) {
		int op = start;
		while ("=!<>".indexOf(condition.charAt(op)) < 0) op++;
		int number = op + 1;
		if (condition.charAt(number) == '=') number++;
		int left = valueOf(condition.substring(start, op));
		int right = GameUtils.parseIntRange(condition, number, end);
		switch (condition.charAt(op)) {
		case '=':
			return left == right;
		case '!':
			return left != right;
		case '<':
			return number > op + 1 ? left <= right : left < right;
		default:
			return number > op + 1 ? left >= right : left > right;
		}
	}

	private int valueOf(String name) {
		if (name.equals("random")) return engine.randomValue;
		if (name.equals("money")) return engine.money;
		if (name.equals("flag")) return engine.battleWon;
		if (name.equals("verify")) return engine.verifyCount;
		if (name.startsWith("item")) return Assets.getItem(GameUtils.parseIntRange(name, 4, name.length())).count;
		if (name.startsWith("player")) {
			int id = GameUtils.parseIntRange(name, 6, name.length());
			for (int i = 0; i < engine.playersActive.size(); i++) {
				if (((Fighter) engine.playersActive.elementAt(i)).id == id) return 1;
			}
			return 0;
		}
		throw new RuntimeException("if: " + name);
	}
}
