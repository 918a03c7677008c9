/*
 * Lists application error categories, each tied to a number: the hundreds mark the broad class,
 * and values such as 401 and 402 refine the invalid-data range. These numbers are a separate scale
 * from the small status codes (0, 1, 2, 3) that the HTTP classes pass to callbacks.
 */
package unnamed;

/**
 * Error Code 
 */
public enum ErrorCode {
	
	//**
	// TESTING / DEBUG
	// ----------- 
	// **
	TESTING_DEBUG_ERROR(50),
	
	//**
	// GENERAL ERROR
	// ----------- 
	// **
	GENERAL_ERROR(100),
	
	
	//**
	// INITIALIZATION ERRORS
	// ----------- 
	// An error prevented proper initialization
	// **
	INITIALIZATION_ERROR(200),
	
	//**
	// COMMUNICATION ERROR
	// ----------- 
	// Communication with the server failed
	// **
	COMMUNICATION_ERROR(300),
	
	
	
	//**
	// INVALID DATA ERROR
	// ----------- 
	// Invalid data was entered or received
	// **
	INVALID_DATA_ERROR(400),
	
	//**
	// NODE NOT FOUND ERROR
	// ----------- 
	// a specific node that was requested for display or interaction is not found or no
	// longer exists.
	// **
	NODE_NOT_FOUND_ERROR(401),
	
	//**
	// NODE NOT IN NETWORK ERROR
	// ----------- 
	// a specific node that was requested for display or interaction is in the system
	// but is no longer in the current network.  
	// **
	NODE_NO_LONGER_IN_NETWORK(402);
	
	
	
	// The code for this field
	int code;
	
	/**
	 * Enum constructors are implicitly private; this one only records the number in the
	 * package-visible field.
	 */
	private ErrorCode(int code) {
		this.code = code;

	}
	
	
	

}
