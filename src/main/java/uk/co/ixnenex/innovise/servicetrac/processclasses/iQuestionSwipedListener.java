/*
 * Callback contract that reports a swiped question by its fragment id and whether it was added to
 * garbage.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

public interface iQuestionSwipedListener {
    void QuestionSwiped(int intFragmentID, boolean blnAddedToGarbage);
}
