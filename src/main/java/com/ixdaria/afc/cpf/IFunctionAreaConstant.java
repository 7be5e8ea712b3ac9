/*
 * Lists the display names of the program's functional areas, sub-areas and dialogs as five string
 * arrays declared inside one static method. The interface constant begin$ is initialised from that
 * method's result, so the method runs when the interface is initialised. The arrays are locals of
 * the method, and the value it returns is the constant true.
 */
package com.ixdaria.afc.cpf;

/** 
 * Interface of constants for function area strings
 */
public interface IFunctionAreaConstant
{
    /**
     * Interface fields are implicitly public, static and final, so begin$ is a constant whose
     * initializer calls begin$() during interface initialisation; it holds true.
     */
    boolean begin$ = begin$();
    
    /**
     * A static method in an interface needs Java 8 or later. The main list has 28 names; the admin
     * list has the same names in the same order minus "User-User Profile", 27 in all, and the user
     * list holds the 6 consecutive main names from "User-User Profile" through "User Log". The
     * sub-area list has 10 names and the dialog list 14, and six appear in both: "Main Frame",
     * "Restore dialog", "User Profile dialog", "Backup Setting dialog", "New Backup Set Wizard"
     * and its encryption step. A name containing " - " pairs a parent dialog or wizard with one of
     * its tabs or steps.
     */
    static boolean begin$()
    {
        // Main functional area strings
        final String[] mainFrameString = { "Main Menu",
                                           "Server Config",
                                           "Routine Job",
                                           "Software License",
                                           "Replication Config",
                                           "Other Options",
                                           "System Diagnosis",
                                           "Log",
                                           "Add User",
                                           "List User",
                                           "Run Backup",
                                           "Auto Update",
                                           "Admin-User Profile",
                                           "User-User Profile",
                                           "Backup Set",
                                           "File Explorer",
                                           "User Report",
                                           "User Statistic",
                                           "User Log",
                                           "Policy Control",
                                           "List Grouped User",
                                           "User Group",
                                           "Policy Group",
                                           "Policy Assignment",
                                           "My Profile",
                                           "Add System User",
                                           "List System User",
                                           "Change Ownership"
                                         };
        // for user                                  
        final String[] userFrameString = { "User-User Profile",
                                           "Backup Set",
                                           "File Explorer",
                                           "User Report",
                                           "User Statistic",
                                           "User Log"
                                         };
        // for admin
        final String[] adminFrameString = { "Main Menu",
                                            "Server Config",
                                            "Routine Job",
                                            "Software License",
                                            "Replication Config",
                                            "Other Options",
                                            "System Diagnosis",
                                            "Log",
                                            "Add User",
                                            "List User",
                                            "Run Backup",
                                            "Auto Update",
                                            "Admin-User Profile",
                                            "Backup Set",
                                            "File Explorer",
                                            "User Report",
                                            "User Statistic",
                                            "User Log",
                                            "Policy Control",
                                            "List Grouped User",
                                            "User Group",
                                            "Policy Group",
                                            "Policy Assignment",
                                            "My Profile",
                                            "Add System User",
                                            "List System User",
                                            "Change Ownership"
                                          };
                                           
        // Sub functional area strings
        final String[] subFrameString = { "Main Frame",
                                          "Restore dialog",
                                          "User Profile dialog",
                                          "Backup Source dialog",
                                          "Backup Source dialog - Advanced Backup Source dialog",
                                          "Backup Filter dialog",
                                          "Backup Schedule dialog",
                                          "Backup Setting dialog",
                                          "New Backup Set Wizard",
                                          "New Backup Set Wizard - Encryption step"
                                        };
        
        // Dialog strings
        final String[] dialogString = { "Main Frame",
                                        "Backup Options dialog",
                                        "Restore dialog",
                                        "User Profile dialog",
                                        "Backup Setting dialog",
                                        "Backup Setting dialog - Encryption tab",
                                        "Backup Setting dialog - In File Delta tab",
                                        "Backup Setting dialog - Extra Backup tab",
                                        "Backup Setting dialog - Options tab",
                                        "Decrypt Local Copy Wizard",
                                        "Decrypt Files Wizard",
                                        "New Backup Set Wizard",
                                        "New Backup Set Wizard - Backup Set step",
                                        "New Backup Set Wizard - Encryption step"
                                      };
        
        // The result does not depend on the arrays: the method returns true whatever they hold.
        return true;
    }
}
