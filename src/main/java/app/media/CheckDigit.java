/*
 * Computes a modulo-11 check digit. Digits are weighted from the rightmost one using WEIGHTS, and
 * the remainder r of the sum gives 11 - r, with 10 mapped to 1 and 11 mapped to 0. Out-of-range
 * inputs return -1.
 */
package app.media;

public final class CheckDigit {
   private static final int[] WEIGHTS = new int[]{6, 3, 7, 9, 10, 5, 8, 4, 2, 1};

   public static int computeCombinedCheckDigit(long first, long second) {
      if (first <= 9999L && first >= 0L) {
         // Both halves fit in four digits, so the joined eight-digit number stays within the ten
         // available weights.
         return second <= 9999L && second >= 0L ? computeModulo11Digit(first * 10000L + second) : -1;
      } else {
         return -1;
      }
   }

   public static int computeCheckDigit(long number) {
      return number <= 9999999999L && number >= 0L ? computeModulo11Digit(number) : -1;
   }

   private static int computeModulo11Digit(long number) {
      long remaining = number;
      int sum = 0;

      for(int i = 0; remaining > 0L; ++i) {
         long digit = remaining % 10L;
         remaining /= 10L;
         sum = (int)(sum + digit * WEIGHTS[i]);
      }

      // Example: 12 gives 2*6 + 1*3 = 15 and 15 % 11 = 4, so the digit is 7. Zero skips the loop,
      // and 11 - 0 = 11 yields 0.
      switch(11 - sum % 11) {
         case 10:
            return 1;
         case 11:
            return 0;
         default:
            return 11 - sum % 11;
      }
   }

   private CheckDigit() {
   }
}
