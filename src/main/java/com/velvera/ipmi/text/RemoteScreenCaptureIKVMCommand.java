/*
 * Takes a remote screenshot of a managed node's console by launching sc.jar in a child JVM and
 * relaying its output. runCommand first screens the target: lockdown, the GUID check, product key
 * activation and the presence of sc.jar. It then collects the user's arguments and asks the BMC
 * over IPMI whether stunnel is supported. With a tunnel it configures and starts stunnel and calls
 * the nine-argument startRemoteScreenCapture; without one it reads the KVM port and calls the
 * six-argument form. Both forms report through statusCode: 149 for every local failure, otherwise
 * the child's exit value.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.ByteUtility;
import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ipmi.IPMIOEMPortServiceCommand;
import com.velvera.ipmi.kvm.authentication.KVMSessionConnection;
import com.velvera.ipmi.kvm.authentication.KVMUser;
import com.velvera.ipmi.stunnel.StunnelParameterBuilder;
import com.velvera.ipmi.stunnel.StunnelParameters;
import com.velvera.ipmi.stunnel.StunnelUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.vstorage.VirtualStorage;

/**
 * Uses config, ipmiCMMOEMCommand and statusCode, none of which are declared in this class.
 */
public class RemoteScreenCaptureIKVMCommand extends SuperBladeCommand {
    /**
     * Returns early with no capture when any precondition check fails; of these, only the missing
     * sc.jar case sets 149 itself.
     */
    @Override
    public void runCommand() throws Exception {
        // Set by an "ssl" argument, which later forces tunnel version 11 whatever the BMC reports.
        boolean isForceStunnelVer11 = false;
        if(checkIfSystemLockdown()){
            return;
        }
        if( !isATENKVMSupported() )
        {
            printUnavailableMessage();
            return;
        }
        if(checkIfSWProductKeyNotActivated()){
            return;
        }
        // jarDir ends with a separator so a file name can be appended directly.
        String jarDir = getJarPath(this.getClass()) + File.separator;
        File f = new File(jarDir+"sc.jar");
        if( !f.exists() )
        {
            MOut.G(this).println("Cannot find sc.jar");
            statusCode=149;
            return;
        }
        
        String params="";
        // "ssl" is consumed and not forwarded; an argument containing png, jpg, PNG or JPG gets
        // the --filename- prefix; anything else passes through. For example {"shot.png", "ssl",
        // "-q"} gives params " --filename-shot.png -q" and sets the force flag.
        if( getParameters() != null )
            for( int i=0;i<getParameters().length; i++ ){         
                if("ssl".equalsIgnoreCase(getParameters()[i])){
                	isForceStunnelVer11 = true;
                	continue;
                }
                else if( getParameters()[i].contains("png")||getParameters()[i].contains("jpg")||getParameters()[i].contains("PNG")||getParameters()[i].contains("JPG"))
                    params += " --filename-"+getParameters()[i];
                else
                    params+=" "+getParameters()[i];  
            }
        
        // Built with a null argument, then bound to the same IPMI interface as ipmiCMMOEMCommand
        // so its queries reach the current target.
        IPMIOEMPortServiceCommand ipmiOEMPortServiceCommand = new IPMIOEMPortServiceCommand(null);
        ipmiOEMPortServiceCommand.setIPMIInterface(ipmiCMMOEMCommand.getIPMIInterface());
        
        boolean isStunnelSupport = ipmiOEMPortServiceCommand.checkStunnelSupport();
        String ip = config.getIp();
        if(isStunnelSupport){
        	int stunnelVer = ipmiOEMPortServiceCommand.checkStunenelVer();
        	
        	// A reported 13 is also turned into 11, so stunnelVer is never 13 after this block;
        	// "ssl" forces 11 even when the BMC reports 5.
        	if(isForceStunnelVer11)
        	{
        		stunnelVer = 11;
        	}
        	else if(stunnelVer == 13)
        		stunnelVer = 11;
        	MOut.G(this).println("This device support stunnel.");
            //configAndStartStunnel
        	StunnelParameters parameters;
    		try {
    			parameters = StunnelParameterBuilder.runByFunction(stunnelVer, ip, ipmiOEMPortServiceCommand, null ,"sc");
    			if(parameters!=null){
    				// Version 5 validates the configured user through VirtualStorage against the
    				// tunnel's first port and port 623. When validation fails, it stops that
    				// tunnel and rebuilds the parameters for version 11, so the capture call below
    				// receives the version actually in use.
    				if(stunnelVer == 5){
    					StunnelUtility.configAndStartStunnel(parameters, ipmiCMMOEMCommand.getIPMIInterface(), parameters.getCAMode());
    					InfoRepository infoRepository = InfoRepository.createInfoRepository(parameters.getStunnelIP(), config.getUserName(), config.getPassword(),parameters.getSturnnlPortList().get(0), 623);
    					if(!VirtualStorage.loadLibraryAndValidateUser(stunnelVer, infoRepository)){
    						StunnelUtility.stopStunnel(parameters.getStunnelFolder());
    						// Fall back to stunnel version 11 when validation fails
    						stunnelVer = 11;
    						parameters = StunnelParameterBuilder.runByFunction(stunnelVer, ip, ipmiOEMPortServiceCommand, null ,"sc");
    						StunnelUtility.configAndStartStunnel(parameters, ipmiCMMOEMCommand.getIPMIInterface(), parameters.getCAMode());
    					}
    				}else{
    					 StunnelUtility.configAndStartStunnel(parameters, ipmiCMMOEMCommand.getIPMIInterface(), parameters.getCAMode());
    				}
    			
    				String id = config.getUserName();
    				String pw = config.getPassword();
    				// The tunnel port arrives as a string and becomes the --port option of the
    				// child command.
    				startRemoteScreenCapture(jarDir, parameters.getStunnelIP(),parameters.getSturnnlPort(),id,pw,params, parameters.getStunnelFolder(), parameters.getBMCIP(), stunnelVer);
    			}else{
    				statusCode = 149;
    				return;
    			}
    		} catch (Exception e1) {
    			// Any exception from building or starting the tunnel ends the command with 149.
    			MOut.G(this).println("Config stunnel or start stunnel fail"+e1);
    			statusCode = 149;
    			return ;
    		}
        	
        }else{
        
        	// Starts at 5900 and keeps it when the port query throws IPMIException; other
        	// exceptions leave runCommand.
        	int port = 5900;
        	try{
                port = ipmiOEMPortServiceCommand.getPort((byte) 2);
            }catch(IPMIException e){
                port = 5900;
            }
	        startRemoteScreenCapture(
	                jarDir,
	                ip, 
	                config.getUserName(), config.getPassword(), params,
	                port);
        }
    }
    
    
    /**
     * Convenience form that always passes port 5900.
     */
    public void startRemoteScreenCapture(String jarDir, String ip, String id, String pw, String params){
        startRemoteScreenCapture(jarDir, ip, id, pw, params, 5900); //default port = 5900
    }
    
    public void startRemoteScreenCapture(String jarDir, String ip,String port, String id, String pw, String params, String stunnleFolder, String BMCIP, int stunnelVer)
    {
			// For versions 11 and 13, the configured credentials are replaced by the ones the KVM
			// session hands back; a null user ends with 149.
			if (stunnelVer == 11 || stunnelVer == 13)
			{
				KVMSessionConnection connection = new KVMSessionConnection(BMCIP,id,pw); 
				KVMUser user;
				try {
					user = connection.getLoginUser();
					if(user == null)
					{
						MOut.G(this).print("Could not establish KVM connction");
						statusCode = 149;
						return;
					}
					id = user.getUsername();
		            pw = user.getPassword();	
				} 
				catch (Exception e1) {
					// A failed lookup is only printed, and the capture then proceeds with the
					// configured credentials.
					e1.printStackTrace();
					
				}
				
			}
    	String javaCmd;
    	// Prefers a bundled jre directory relative to the working directory, picking the path
    	// separator by OS name; otherwise relies on java from the PATH.
    	File jre = new File("jre");
		if(jre.isDirectory()){
			if ( System.getProperty("os.name").indexOf("Windows") >= 0 ){
		        javaCmd = ".\\jre\\bin\\java";
		    }
		    else {
		    	javaCmd = "./jre/bin/java";
		    }
		}
		else{
        	javaCmd = "java";
		}
    	 
    	    try {
    	    	// The options are glued to their values, for example "--port" plus "5901" gives
    	    	// "--port5901", and "--stunnelVer-" plus 11 gives "--stunnelVer-11".
    	    	List<String> exec = buildCommand(javaCmd, ip, id, pw, params, "--port"+port, "--stunnelFolder-"+stunnleFolder, "--stunnelVer-"+stunnelVer);
    	        ProcessBuilder builder = new ProcessBuilder(exec);
    	        // Merges the child's stderr into its stdout, so error text is filtered by the
    	        // first read loop below.
    	        builder.redirectErrorStream(true);
    	        
    	        Process process = builder.start();
    	        
    	        InputStream inputStream = process.getInputStream();
    	        InputStream errorInputStream = process.getErrorStream();
    	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    	        BufferedReader errorbufferedReader = new BufferedReader(new InputStreamReader(errorInputStream));
    	        String line = "";
    	        // Blocks until the child exits or 60 seconds pass; the result is not checked, so a
    	        // running child just continues into the readiness wait.
    	        process.waitFor(60, TimeUnit.SECONDS);
    	        try{
    	        	// If no output becomes readable, the child is destroyed and the command ends
    	        	// with 149.
    	        	waitForTimeout( bufferedReader, process);
    	        }
    	        catch(Exception e){
    	        	  	MOut.G(this).println(e.getMessage());
    	            	process.destroy();    	               
                        statusCode=149;
                       return;
    	        }
            while ((line = bufferedReader.readLine()) != null) {    	       	           
                if (line.indexOf("Buf") != -1 || line.indexOf("singal") != -1){
                    continue;
                }                
                // Tested before the "#" skip because JVM crash reports print these lines prefixed
                // with "#"; they stop reading with a no-signal message instead of being dropped.
                if (line.indexOf("A fatal error has been detected")>-1 || line.indexOf("Failed to write core dump")>-1) {                                                  
                	MOut.G(this).println("iKVM No Signal");
                	break;
                }
                
                if (line.indexOf("#") > -1) {
                    continue;
                }
                
                // Any line containing "runImage" or "Error" counts as a failed capture, kills the
                // child and ends with 149.
                if (line.indexOf("runImage")!=-1||line.indexOf("Error")!=-1){                    
                    statusCode=149;
                    MOut.G(this).println("Get remote screenshot fail");                    
                    process.destroy();
                    return;
                }
                
                MOut.G(this).println(line);
            }    	        

            // Because stderr is merged above, this stream reads end-of-file at once; its rules
            // mirror the stdout ones plus a DISPLAY hint for headless sessions.
            while ((line = errorbufferedReader.readLine()) != null) {
                if (line.indexOf("XOpenDisplay") != -1) {
                    MOut.G(this).println("If you are running rsc command via ssh, please have following setting");
                    MOut.G(this).println("export DISPLAY=:0.0");
                    statusCode=149;
                    return;
                }else if(line.indexOf("Administrator")>-1){
                                                            
                    MOut.G(this).println(line);
                    statusCode=149;
                    return;                         
                } else{
                    if(line.indexOf("runImage")!=-1||line.indexOf("Error")!=-1){                    
                        statusCode=149;
                        MOut.G(this).println("Get remote screenshot fail.");                    
                        return;
                    }else{
                        MOut.G(this).println(line);
                    }
                }
            }
            // Return status code
            statusCode = process.exitValue();
    	    } catch (IOException ex) {
    	        MOut.G(this).println(" Failed");
    	        statusCode = 149;
    	    } catch (Exception e){
    	        // Also catches IllegalThreadStateException from exitValue when the child has not
    	        // exited yet, giving 149.
    	        MOut.G(this).println(" Failed " + e);
                statusCode = 149;
    	    }
    }
    
    /**
     * Polls readiness once per second for up to 60 tries and throws "Timeout " if nothing arrives.
     * It returns immediately when input is already readable, and it never consumes any input.
     */
    private void waitForTimeout( BufferedReader input, Process process ) throws InterruptedException, Exception
    {
    	int timeout = 60;
		while ( timeout > 0 && !input.ready()  ) 
		{
			
			timeout--;
		    Thread.sleep(1000);		    	
			// Checked after each sleep so the final second still gets one more readiness test
			// before giving up.
			if(timeout==0 && input.ready()==false){				
				throw new Exception("Timeout ");				
			}
			
		}
		
    }
    /**
     * Non-tunnel capture: passes the port as "--kvmport" plus the number, prints filtered output,
     * and waits for exit with no time limit.
     */
    public void startRemoteScreenCapture(String jarDir, String ip, String id, String pw, String params, int port){
        String javaCmd;
        File jre = new File("jre");
        if(jre.isDirectory()){
            if ( System.getProperty("os.name").indexOf("Windows") >= 0 ){
                javaCmd = ".\\jre\\bin\\java";
            }
            else {
                javaCmd = "./jre/bin/java";
            }
        }
        else{
            javaCmd = "java";
        }
         
        try {
            Process p = new ProcessBuilder(buildCommand(javaCmd, ip, id, pw, params, "--kvmport"+port)).start();
            
            InputStream stdin = p.getInputStream();
            InputStreamReader isr = new InputStreamReader(stdin);
            BufferedReader br = new BufferedReader(isr);
            
            InputStream stderr = p.getErrorStream();
            InputStreamReader isrerr = new InputStreamReader(stderr);
            BufferedReader brerr = new BufferedReader(isrerr);
        
            String line = null;
            // Reads stdout to its end before touching stderr; lines containing "Buf" or "singal"
            // are suppressed.
            while ((line = br.readLine()) != null) {
                if (line.indexOf("Buf") == -1 && line.indexOf("singal") == -1)
                MOut.G(this).println(line);
            }
            
            // Only an XOpenDisplay message is acted on; other stderr lines are read and discarded.
            while ((line = brerr.readLine()) != null) {
                if (line.indexOf("XOpenDisplay") != -1) {
                    MOut.G(this).println("If you are running rsc command via ssh, please have following setting");
                    MOut.G(this).println("export DISPLAY=:0.0");
                    statusCode=149;
                    p.destroy();
                    return;
                }
            }
            
            p.waitFor();
                  
            // Return status code
            statusCode = p.exitValue();
        } catch (IOException ex) {
            MOut.G(this).println(" Failed");
            statusCode = 149;
        } catch (Exception e){
        	MOut.G(this).println(" Failed " + e);
            statusCode = 149;
        }
    }
    
    /**
     * Builds the argument list: the fixed launcher prefix, then ip, id and pw, then the
     * whitespace-split params, then the options in the order given.
     */
    private static List<String> buildCommand(String javaCmd, String ip, String id, String pw, String params, String... options)
    {
        // sc.jar is a relative name, so the child resolves it against the working directory
        // ProcessBuilder inherits from this process.
        List<String> cmd = new LinkedList<String>(Arrays.asList(javaCmd, "-Djava.library.path=.", "-jar", "sc.jar", ip, id, pw));
        // The leading space in params yields an empty first token, which is dropped; "
        // --filename-a.png -q" becomes "--filename-a.png", "-q".
        if( params != null )
            for( String p : params.split("\\s+") )
                if( !p.isEmpty() )
                    cmd.add(p);
        cmd.addAll(Arrays.asList(options));
        return cmd;
    }

    public void printUnavailableMessage()
    {
        MOut.G(this).println("This function is unavailable for this device.");
    }
    
    /**
     * Returns true only when a GUID is found and none of the listed GUID checks match it.
     */
    public boolean isATENKVMSupported()
    {
        boolean result = true;
        // A null GUID means the target could not be identified and counts as unsupported.
        byte [] guid = IPMIMessagingCommand.getSystemGUIDByIP(config.getIp());
        
        if( guid == null )
        {
            result = false;
        }
        else
        {
            if( IPMIMessagingCommand.isCMMGUID(guid) ||
                IPMIMessagingCommand.isOfficeBladeCMMGUID(guid) ||
                IPMIMessagingCommand.isTwinBladeCMMGUID(guid) ||
                IPMIMessagingCommand.isNormalBladeCMMGUID(guid) ||
                IPMIMessagingCommand.isSIMBL(guid) ||
                IPMIMessagingCommand.isPepperconGUID(guid) ||
				IPMIMessagingCommand.isPepperconNoneKVMGUID(guid) ||
				IPMIMessagingCommand.isOSAGUID(guid) ||
					IPMIMessagingCommand.isAMIGUID(guid) ||
					  IPMIMessagingCommand.isAMISIMBLGUID(guid) ||
					  IPMIMessagingCommand.isAMIX9GUID(guid) ||
					  IPMIMessagingCommand.isAMIAspeedGUID(guid) ||
					  IPMIMessagingCommand.isMicroBladeCMMGUID(guid) ||
					  IPMIMessagingCommand.isCB3GUID(guid) ||
					  IPMIMessagingCommand.isAMIOnBoardGUID(guid) ||
					  IPMIMessagingCommand.isAMIAddOnGUID(guid) ||
				IPMIMessagingCommand.isRenesasATENGUID(guid))
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns HMAC-MD5 of the ip bytes keyed with today's local date as an eight-digit yyyyMMdd
     * string, in hex without spaces. The same ip yields the same value all day, and the value
     * changes at local midnight.
     */
    public static String getT(String ip) {
        byte[] result = null;
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		String dateShortString = f.format(date);
        // Both the key and the ip use the platform default charset.
        byte[] key = dateShortString.getBytes();
        byte[] plainText = ip.getBytes();

        try {
			Mac hmacMD5 = Mac.getInstance("HmacMD5");
			SecretKey sks = new SecretKeySpec(key, "HmacMD5");

			hmacMD5.init(sks);
			result = hmacMD5.doFinal(plainText); 
        } catch (IllegalStateException e) {
            // All three exceptions are ignored, leaving result null for the hex conversion.
            ;
        } catch (InvalidKeyException e) {
            ;
        } catch (NoSuchAlgorithmException e) {
            ;
        }

        return ByteUtility.bytesToHexNoSpace(result);
    }
}
