/*
 * Turns packet strings into reflective method calls. ParseMessage splits a packet into a method
 * name and typed arguments, checks the call against a fixed list of allowed signatures, and hands
 * it to CallFunc. CallFunc resolves the public method with GetFunc and invokes it with up to six
 * arguments. A packet targets either the object passed in or, for type 2, an object fetched from
 * the data manager by binding name. PrepareFunctionCall, AddArg and InvokeFunctionCall offer the
 * same call path in steps, keeping the target and arguments in fields between calls.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.NameNotBoundException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

// This is made to parse Panda3D's events packets. These are essentially function calls.
// This parses them generically and uses Java's Reflection API to attempt to find those functions and call them
// on an object that has them.

public class PandaListener implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Object obj;
    private String methodName;
    private Class<?> c;

    /**
     * At most six AddArg calls may follow each PrepareFunctionCall, the most that GetFunc and
     * CallFunc handle.
     */
    private Object[] args = new Object[6];
    private String[] argTypes = new String[6];

    private int argCount = 0;

    /**
     * split is used both as the char code passed to indexOf and as a substring offset of one char;
     * splitter is the same char 1 as a regex for String.split.
     */
    private static final int split = 1;
    private static final char splitChar = 1;
    private static final String splitter = Character.toString(splitChar);

    // The only calls a packet may make, each a method name with its argument types: sending a
    // message to a player, and the logging that RoamingPlayer exposes to the parsers.
    private static final List<String> callable = Arrays.asList("relaySend(java.lang.String)", "logThis(java.lang.String)");

    private static final Logger logger = Logger.getLogger(PandaListener.class.getName());

    PandaListener()
    {
    }

    /**
     * Looks up a public method, inherited ones included, on the runtime class of obj by name and
     * by the classes named in argTypes; lookup failures are logged and give null, as does a
     * numArgs outside 0 to 6.
     */
    private Method GetFunc(Object obj, Class<?> c, final String methodName, final int numArgs, final String[] argTypes)
    {
        Method method = null;

        try
        {
            if(numArgs == 0){
                // c.cast only checks that obj is an instance of c; the lookup itself uses the
                // runtime class of obj.
                method = c.cast(obj).getClass().getMethod(methodName);
            }
            else if(numArgs == 1)
            {
                method = c.cast(obj).getClass().getMethod(methodName,Class.forName(argTypes[0]));
            }
            else if(numArgs == 2)
            {
                method = c.cast(obj).getClass().getMethod(methodName,Class.forName(argTypes[0]),Class.forName(argTypes[1]));
            }
            else if(numArgs == 3)
            {
                method = c.cast(obj).getClass().getMethod(methodName,Class.forName(argTypes[0]),Class.forName(argTypes[1]),Class.forName(argTypes[2]));
            }
            else if(numArgs == 4)
            {
                method = c.cast(obj).getClass().getMethod(methodName,Class.forName(argTypes[0]),Class.forName(argTypes[1]),Class.forName(argTypes[2]),Class.forName(argTypes[3]));
            }
            else if(numArgs == 5)
            {
                method = c.cast(obj).getClass().getMethod(methodName,Class.forName(argTypes[0]),Class.forName(argTypes[1]),Class.forName(argTypes[2]),Class.forName(argTypes[3]),Class.forName(argTypes[4]));
            }
            else if(numArgs == 6)
            {
                method = c.cast(obj).getClass().getMethod(methodName,Class.forName(argTypes[0]),Class.forName(argTypes[1]),Class.forName(argTypes[2]),Class.forName(argTypes[3]),Class.forName(argTypes[4]),Class.forName(argTypes[5]));
            }
        }
        catch(NoSuchMethodException e)
        {
            logger.log(Level.INFO, "PL trying to run non-existant function");
        } catch (SecurityException e) {
            logger.log(Level.INFO, "PL Security Exception");
        } catch (ClassNotFoundException e) {
            logger.log(Level.INFO, "PL can't find the class for an argument");
        }
        return method;
    }

    public void CallFunc(Object obj, Class<?> c, final String methodName, final int numArgs, final String[] argTypes, final Object[] args)
    {
        // A null method from GetFunc makes invoke throw NullPointerException, which is caught and
        // logged below; with numArgs outside 0 to 6 no branch runs and nothing is called.
        Method method = GetFunc(obj, c, methodName, numArgs, argTypes);
        try
        {
            // This should be optimized so the ugly casting isn't needed
            if(numArgs == 0){
                method.invoke(obj);
            }
            else if(numArgs == 1){
                method.invoke(obj,Class.forName(argTypes[0]).cast(args[0]));
            }
            else if(numArgs == 2){
                method.invoke(obj,Class.forName(argTypes[0]).cast(args[0]),Class.forName(argTypes[1]).cast(args[1]));
            }
            else if(numArgs == 3){
                method.invoke(obj,Class.forName(argTypes[0]).cast(args[0]),Class.forName(argTypes[1]).cast(args[1]),Class.forName(argTypes[2]).cast(args[2]));
            }
            else if(numArgs == 4){
                method.invoke(obj,Class.forName(argTypes[0]).cast(args[0]),Class.forName(argTypes[1]).cast(args[1]),Class.forName(argTypes[2]).cast(args[2]),Class.forName(argTypes[3]).cast(args[3]));
            }
            else if(numArgs == 5){
                method.invoke(obj,Class.forName(argTypes[0]).cast(args[0]),Class.forName(argTypes[1]).cast(args[1]),Class.forName(argTypes[2]).cast(args[2]),Class.forName(argTypes[3]).cast(args[3]),Class.forName(argTypes[4]).cast(args[4]));
            }
            else if(numArgs == 6){
                method.invoke(obj,Class.forName(argTypes[0]).cast(args[0]),Class.forName(argTypes[1]).cast(args[1]),Class.forName(argTypes[2]).cast(args[2]),Class.forName(argTypes[3]).cast(args[3]),Class.forName(argTypes[4]).cast(args[4]),Class.forName(argTypes[5]).cast(args[5]));
            }
        } catch (IllegalArgumentException e) {
            logger.log(Level.INFO, "PL has Illegal Argument(s)");
        } catch (IllegalAccessException e) {
            logger.log(Level.INFO, "PL made Illegal Access");
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps any exception thrown by the called method itself; it
            // is only logged.
            logger.log(Level.INFO, "PL has an Illegal Target");
        } catch (NullPointerException e) {
            logger.log(Level.INFO, "PL pointed into oblivion");
        } catch (ClassNotFoundException e) {
            logger.log(Level.INFO, "This should have failed before we got here");
        }
    }

    /**
     * Sets the target for InvokeFunctionCall and restarts the argument count; values from an
     * earlier call stay in the arrays but lie past argCount.
     */
    public void PrepareFunctionCall(Object obj, Class<?> c, String methodName)
    {
        this.obj = obj;
        this.methodName = methodName;
        this.c = c;
        argCount = 0;
    }

    public void AddArg(String s, Object o)
    {
        argTypes[argCount] = s;
        args[argCount++] = o;
    }

    public void InvokeFunctionCall()
    {
        CallFunc(obj, c, methodName, argCount, argTypes, args);
    }

    public boolean ParseMessage(Object obj, Class<?> c, String msg)
    {
        logger.log(Level.INFO, "PL attempting to read message: {0}", new Object[]{msg});

        // If just a handle is being passed, the object is obtained from the binder
        if(msg.charAt(0) == 2){
            int index = msg.indexOf(split);
            if(index == -1){
                return true; //a handle with no call counts as handled, nothing is called
            }
            String bind = msg.substring(split, index);
            try {
                obj = AppContext.getDataManager().getBinding(bind);
                c = obj.getClass();
            } catch (NameNotBoundException ex) {
                return true;
            }
            // Keeps the char 1 at index, so the cut below, which drops one leading char, works the
            // same as for a type 1 packet.
            msg = msg.substring(index);
        }

        // only type 1 (direct call) and type 2 (bound object) packets are handled here
        else if(msg.charAt(0) != 1){
            return false;
        }

        Object[] args = new Object[6];
        String[] argTypes = new String[6];

        msg = msg.substring(split);

        // Once the type char is dropped, splits[0] is the method name and the remaining entries
        // alternate type name and value.
        String[] splits = msg.split(splitter);

        int j = 0;
        for(int i = 1; i < splits.length; i+=2)
        {
            if(splits[i].compareTo("String") == 0){
                argTypes[j] = "java.lang.String";
                args[j++] = splits[i+1];
            }
            else if(splits[i].compareTo("Integer") == 0){
                argTypes[j] = "java.lang.Integer";
                Integer value = null;
                try {
                    value = Integer.valueOf(splits[i+1]);
                }
                catch (NumberFormatException ex) {
                    // unparsable numbers are passed on as null
                }
                args[j++] = value;
            }
            else if(splits[i].compareTo("Float") == 0){
                argTypes[j] = "java.lang.Float";
                Float value = null;
                try {
                    value = Float.valueOf(splits[i+1]);
                }
                catch (NumberFormatException ex) {
                    // unparsable numbers are passed on as null
                }
                args[j++] = value;
            }
            else{
                try {
                    //any other type is looked up as a binding in the context
                    argTypes[j] = splits[i];
                    // Any other type word is kept as the class name, and its value is fetched as a
                    // binding of that name.
                    args[j++] = AppContext.getDataManager().getBinding(splits[i+1]);
                }
                catch (NameNotBoundException ex) {
                    logger.log(Level.INFO, "Invalid bind for variable");
                    return true; //message counts as handled, nothing is called
                }
            }
        }

        // Allowed calls are matched by name plus full argument class names. Chars 1, "relaySend",
        // 1, "String", 1, "hi" give splits ["relaySend", "String", "hi"], j = 1, and the key
        // "relaySend(java.lang.String)", which is in the list.
        if(!callable.contains(splits[0] + "(" + String.join(",", Arrays.copyOf(argTypes, j)) + ")")){
            logger.log(Level.INFO, "PL refuses a call that packets may not make");
            return true; //message counts as handled, nothing is called
        }

        // The count (splits.length-1)/2 is 1 in the example above, matching j.
        CallFunc(obj, c, splits[0], (splits.length-1)/2, argTypes, args);

        return true;
    }
}
