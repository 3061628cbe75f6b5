/*
 * Orders two repeat patterns by the length of their repeat period. The styles fall into six tiers:
 * minutes, hours, days, weeks, months and years. Each fixed style shares a tier with its interval
 * counterpart, such as DAILY with INTERVAL_DAYS. Patterns in different tiers compare by tier
 * alone, and patterns in the same tier compare by Repeatpatternvalue1. The class adds only this
 * static method to the pattern record it extends.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

import uk.co.ixnenex.innovise.servicetrac.database.cRepeatpattern;

public class cRepeatPatternItem extends cRepeatpattern {

    /**
     * The result is negative when oA repeats over a shorter unit than oB and positive when over a
     * longer one. For two patterns in the same tier it is oA.Repeatpatternvalue1 minus
     * oB.Repeatpatternvalue1, so callers must test its sign rather than compare it with -1 or 1.
     * Values are never converted between units: 48 hours against 1 day gives -1 because hours rank
     * below days. Neither argument is changed.
     */
    public static  int compareDuration(cRepeatpattern oA, cRepeatpattern oB) throws Exception {

        // Stays 0 when a style reaches a switch that has no case for it, so such a pair compares
        // as equal.
        int intRet = 0;

        switch (oA.Repeatpatternstyle) {
            case INTERVAL_MINUTES:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                        // Minutes are the lowest tier, so only another minutes pattern compares by
                        // value: 15 minutes against 30 minutes gives -15.
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                    case INTERVAL_HOURS:
                    case DAILY:
                    case INTERVAL_DAYS:
                    case WEEKLY:
                    case MONTHLY:
                    case YEARLY:
                    case INTERVAL_WEEKS:
                    case INTERVAL_MONTHS:
                    case INTERVAL_YEARS:
                        // Any longer unit ranks above minutes whatever the values, so 600 minutes
                        // still ranks below 1 hour.
                        intRet = -1;
                        break;
                }
                break;
            case INTERVAL_HOURS:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                        // Hours rank above minutes only, and below every tier from days upward.
                        intRet = 1;
                        break;
                    case INTERVAL_HOURS:
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                    case DAILY:
                    case INTERVAL_DAYS:
                    case WEEKLY:
                    case MONTHLY:
                    case YEARLY:
                    case INTERVAL_WEEKS:
                    case INTERVAL_MONTHS:
                    case INTERVAL_YEARS:
                        intRet = -1;
                        break;
                }
                break;
            case DAILY:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                    case INTERVAL_HOURS:
                        intRet = 1;
                        break;
                    case DAILY:
                    case INTERVAL_DAYS:
                        // DAILY and INTERVAL_DAYS share a tier and compare on value1 directly, so
                        // DAILY with 2 against INTERVAL_DAYS with 5 gives -3.
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                    case WEEKLY:
                    case MONTHLY:
                    case YEARLY:
                    case INTERVAL_WEEKS:
                    case INTERVAL_MONTHS:
                    case INTERVAL_YEARS:
                        intRet = -1;
                        break;
                }
                break;
            case INTERVAL_DAYS:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                    case INTERVAL_HOURS:
                        intRet = 1;
                        break;
                    case DAILY:
                    case INTERVAL_DAYS:
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                    case WEEKLY:
                    case MONTHLY:
                    case YEARLY:
                    case INTERVAL_WEEKS:
                    case INTERVAL_MONTHS:
                    case INTERVAL_YEARS:
                        intRet = -1;
                        break;
                }
                break;
            case WEEKLY:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                    case INTERVAL_HOURS:
                    case DAILY:
                    case INTERVAL_DAYS:
                        intRet = 1;
                        break;
                    case WEEKLY:
                    case INTERVAL_WEEKS:
                        // In the weeks tier, WEEKLY with 3 against INTERVAL_WEEKS with 1 gives 2.
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                    case MONTHLY:
                    case YEARLY:
                    case INTERVAL_MONTHS:
                    case INTERVAL_YEARS:
                        intRet = -1;
                        break;
                }
                break;
            case MONTHLY:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                    case INTERVAL_HOURS:
                    case DAILY:
                    case INTERVAL_DAYS:
                    case WEEKLY:
                    case INTERVAL_WEEKS:
                        intRet = 1;
                        break;
                    case MONTHLY:
                    case INTERVAL_MONTHS:
                        // Months outrank days and weeks but sit below years, and MONTHLY and
                        // INTERVAL_MONTHS compare by value with each other.
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                    case YEARLY:
                    case INTERVAL_YEARS:
                        intRet = -1;
                        break;
                }
                break;
            case YEARLY:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                    case INTERVAL_HOURS:
                    case DAILY:
                    case INTERVAL_DAYS:
                    case WEEKLY:
                    case MONTHLY:
                    case INTERVAL_WEEKS:
                    case INTERVAL_MONTHS:
                        // Years are the top tier, so only YEARLY or INTERVAL_YEARS on the other
                        // side leads to a value comparison.
                        intRet = 1;
                        break;
                    case YEARLY:
                    case INTERVAL_YEARS:
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                }
                break;
            // INTERVAL_WEEKS repeats the WEEKLY cases one for one, as each interval style does for
            // its fixed style. Swapping the fixed and interval style within a tier never changes
            // the result.
            case INTERVAL_WEEKS:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                    case INTERVAL_HOURS:
                    case DAILY:
                    case INTERVAL_DAYS:
                        intRet = 1;
                        break;
                    case WEEKLY:
                    case INTERVAL_WEEKS:
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                    case MONTHLY:
                    case YEARLY:
                    case INTERVAL_MONTHS:
                    case INTERVAL_YEARS:
                        intRet = -1;
                        break;
                }
                break;
            case INTERVAL_MONTHS:
                switch (oB.Repeatpatternstyle)
                {
                    case INTERVAL_MINUTES:
                    case INTERVAL_HOURS:
                    case DAILY:
                    case INTERVAL_DAYS:
                    case WEEKLY:
                    case INTERVAL_WEEKS:
                        intRet = 1;
                        break;
                    case MONTHLY:
                    case INTERVAL_MONTHS:
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                    case YEARLY:
                    case INTERVAL_YEARS:
                        intRet = -1;
                        break;
                }
                break;
            case INTERVAL_YEARS:;
                switch (oB.Repeatpatternstyle)
                {

                    case INTERVAL_MINUTES:
                    case INTERVAL_HOURS:
                    case DAILY:
                    case INTERVAL_DAYS:
                    case WEEKLY:
                    case MONTHLY:
                    case INTERVAL_WEEKS:
                    case INTERVAL_MONTHS:
                        intRet = 1;
                        break;
                    case YEARLY:
                    case INTERVAL_YEARS:
                        intRet = oA.Repeatpatternvalue1 - oB.Repeatpatternvalue1;
                        break;
                }
                break;
        }

        // Swapping oA and oB flips the sign of a tier result and negates a value difference, so
        // the ordering is the same from either side.
        return intRet;
    }

}
