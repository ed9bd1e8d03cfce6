package unnamed;

/**
 * Stand-in for the SMS billing service that the phone's operator runs: no message is
 * sent and the answer is always "unpaid". Only a test may change the answer.
 */
public final class SkillChecker {
  static boolean paid;

  public static boolean check(int amount, int code) {
    return paid;
  }
}
