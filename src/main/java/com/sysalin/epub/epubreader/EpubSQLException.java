/*
 * Plain checked exception with an optional message and no extra state.
 */
package com.sysalin.epub.epubreader;

public class EpubSQLException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public EpubSQLException(){
		super();
	}
	
	public EpubSQLException(String message) {
		super(message);
	}
}
