/*
 * Callback contract for being told that question set answers were updated.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

public interface iQuestionSetAnswerListener {
    boolean QuestionSetAnswerUpdated();
}
