/*
 * Contract for a match action: match performs it, and getCurrentMatchResult reports the current
 * matches.
 */
package kd.fi.ap.business.invoicematch.match;

import kd.fi.ap.vo.MatchResult;

public interface IMatchAction {

    void match();

    MatchResult getCurrentMatchResult();
}
