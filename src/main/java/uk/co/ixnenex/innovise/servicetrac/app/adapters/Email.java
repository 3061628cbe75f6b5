/*
 * Mutable holder for one email address, edited in place by the email list adapter.
 */
package uk.co.ixnenex.innovise.servicetrac.app.adapters;

public class Email {
	public String 		EmailName;
	
	public Email(String name){
		EmailName = name;
	}
}
