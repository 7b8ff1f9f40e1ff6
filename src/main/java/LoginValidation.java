import java.io.Serializable;

public class LoginValidation implements Serializable{
    private static final long serialVersionUID = 1L;

    private String name;
    private String password = "";

    //set once an account has been created
    private boolean registered = false;
    //set while the account is logged in
    private boolean loggedIn = false;

    //set when a failed login or registration should drop the client
    private boolean needsDisconnected = false;

    /*=======================================*/
    //  START OF CLASS METHODS
    /*=======================================*/

    LoginValidation(){
    }

    /*=======================================*/
    //  START OF PUBLIC METHODS
    /*=======================================*/

    public String getName(){
        return name;
    }

    public boolean isLoggedIn(){
        return loggedIn;
    }

    public boolean isRegistered(){
        return registered;
    }

    public boolean needsDisconnected(){
        return needsDisconnected;
    }

    /*=======================================*/
    //  START OF PRIVATE/PROTECTED METHODS
    /*=======================================*/

    /**
     * Creates the account
     * @return success
     */
    private boolean createNewAccount(String name, String password){
        if(registered)
        {
            needsDisconnected = true;
            return false;
        }
        this.name = name;
        this.password = password;
        registered = true;
        loggedIn = true;
        return true;
    }

    /**
     * changes the password to newPass if oldPass matches
    * @return success
     */
    protected boolean changePassword(String oldPass, String newPass){
        if((oldPass.compareTo(password) == 0)){
            password = newPass;
            return true;
        }
        else
            return false;
    }

    /**
     * login method for users
     *
     * @param pass
     * @return success
     */
    private boolean login(String pass){
        try{
        	//Compare regardless
        	//Trap attempt to login when already logged in if matches
			if((pass.compareTo(password) != 0) || loggedIn){
			    needsDisconnected = true;
				return false;
			}
        }
        catch(NullPointerException e){
        	return false;
        }
        loggedIn = true;
        return true;
    }

    /**
     * logs the account out
     */
    protected void logout(){
        loggedIn = false;
        needsDisconnected = false;
    }

    protected boolean parseMessage(String msg)
    {
    	String[] splits;
    	try{
    		splits = msg.split(" ", 3);
    	}
    	catch(NullPointerException e)
    	{
    		return false;
    	}
        if(splits.length != 3)
        {
            return false;
        }
        if(splits[0].compareTo("LOGIN") == 0)
        {
        	if(name == null)
        		return false;
        	if(splits[1].compareTo(name) == 0)
	        {
	            return login(splits[2]);
	        }
        }
        else if(splits[0].compareTo("REGISTER") == 0)
        {
            return createNewAccount(splits[1], splits[2]);
        }
        return false;
    }

}
