/*
 * Plain holder tying an image's number to its file name and path.
 */
package uk.co.ixnenex.innovise.servicetrac.processclasses;

public class cQuestionResultImage {

	public int ImageNumber;

	public String ImageName;
	public String ImagePath;
}
