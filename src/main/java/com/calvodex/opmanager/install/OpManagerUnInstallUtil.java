/*
 * Runs one uninstall step picked by a numeric first argument: code 1 stops a tray icon via
 * MultiProbeUtil, and any other code or argument count prints usage and exits with status 1.
 */
package com.calvodex.opmanager.install;

import com.me.opmanager.itomee.MultiProbeUtil;

/**
 * Command line helper for uninstallation steps, selected by the first argument.
 */
public class OpManagerUnInstallUtil {

  // 1. STOP TrayIcon
  public static final int STOP_TRAYICON=1;
  
  public static void main(String[] args){
    int operation=Integer.parseInt(args[0]);
    
    switch(operation){
      
      case STOP_TRAYICON:
        
        if(args.length==2){
          // The second argument is passed on as a string unchanged, and the returned code becomes
          // the process exit status.
          int code=MultiProbeUtil.stopTrayIcon(args[1]);
          System.exit(code);
        } else {
          System.out.println("USAGE: com.calvodex.opmanager.install.OpManagerUnInstallUtil 1 <3/11> . Here 3 refers to OPMProbe and 11 refers to OPMPLUS Probe");
          System.exit(1);
        }
        
        break;
      default:  
        System.out.println("USAGE: com.calvodex.opmanager.install.OpManagerUnInstallUtil 1 <3/11> . Here 3 refers to OPMProbe and 11 refers to OPMPLUS Probe");
        System.exit(1);  
    }
    
    
    System.exit(0);
  }
}
