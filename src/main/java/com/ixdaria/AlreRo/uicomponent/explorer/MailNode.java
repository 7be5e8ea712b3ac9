/*
 * Picks the tree icon for an Exchange-style mail item from its class string and whether it is a
 * folder. Folder and message icons are loaded once from classpath images when the class
 * initializes, but the icons for plain documents and mail come from the system file icons. getIcon
 * first asks getIconForType, then falls back to a chain of exact and prefix matches where the
 * first match wins, so the order of tests decides which icon a class gets.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.ui.SystemFileIcons;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class MailNode extends ExchangeIcons {
    ////////////////////////////
    // Icons for folder nodes //
    ////////////////////////////
    protected static final Icon defaultFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_default.gif"));
    /**
     * Store and mailbox icons, matched in getIcon by exact type name rather than prefix.
     */
    protected static final Icon privateFoldersFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_MailboxStore.gif"));
    protected static final Icon publicFoldersFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_PublicFolderStore.gif"));
    protected static final Icon mailboxFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_Mailbox.gif"));
        // Within mailbox store
    protected static final Icon calendarFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fCalendar.gif"));
    /**
     * The remaining folder icons are matched by IPF. class prefix; notesFIcon goes with
     * IPF.StickyNote.
     */
    protected static final Icon contactsFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fContacts.gif"));
    protected static final Icon deletedItemsFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fDeletedItems.gif"));
    protected static final Icon draftsFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fDrafts.gif"));
    protected static final Icon inboxFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fInbox.gif"));
    protected static final Icon journalFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fJournal.gif"));
    protected static final Icon junkEmailFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fJunkE-mail.gif"));
    protected static final Icon notesFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fNotes.gif"));
    protected static final Icon outboxFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fOutbox.gif"));
    protected static final Icon sentItemsFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fSentItems.gif"));
    protected static final Icon tasksFIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_fTasks.gif"));

    ////////////////////////////
    // Icons for mail/message //
    ////////////////////////////
        // IPM.Appointment
    protected static final Icon calendarMIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_mAppointment.gif"));
        // IPM.Contact
    protected static final Icon contactMIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_mContact.gif"));
        // IPM.Document
    protected static final Icon defaultMIcon = SystemFileIcons.FILE_ICON;
        // IPM.Note
    protected static final Icon emailMIcon = SystemFileIcons.getIconForPathOrName("email.eml");
        // IPM.Activity
    protected static final Icon journalMIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_mJournal.gif"));
        // IPM.StickyNote
    protected static final Icon noteMIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_mNote.gif"));
        // IPM.Post
    protected static final Icon postMIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_mPost.gif"));
        // IPM.Task
    protected static final Icon taskMIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_mTask.gif"));
    /**
     * Picked for IPM.TaskRequest, which is tested before IPM.Task so that requests don't fall into
     * the plain task icon.
     */
    protected static final Icon taskRequestMIcon = new ImageIcon(MailNode.class.getResource("/images/system/node_exm_mTaskRequest.gif"));

    // end constants //

    /**
     * Returns an icon to represent the object.
     *
     * @param userObjectName The user object name
     * @param userObjectType The user object type
     * @return An icon to represent the object.
     */
    public static Icon getIcon(String userObjectName, String userObjectType, boolean isMailFolder, String itemFullname) {
        // A non-null icon from getIconForType overrides every rule below; userObjectName is used
        // only there.
        Icon icon = getIconForType(userObjectName, userObjectType);

        if (icon != null) {
            return icon;
        }

        String classItemType = userObjectType;
        boolean isFolder = isMailFolder;
        String documentPath = itemFullname;

        // A null or empty class gets the plain document icon, whatever the folder flag says.
        if (classItemType == null || "".equals(classItemType)) {
            return defaultMIcon;
        }
        // The folder flag decides which family applies, so the same class string can map to a
        // folder icon or a message icon.
        if (isFolder) {
            // Server, store and mailbox nodes use exact type names, not prefixes.
            if ("SERVER_TYPE".equals(classItemType)) {
                return svrIcon;
            }
            if ("PRIVATE_STORE_TYPE".equals(classItemType)) {
                return privateFoldersFIcon;
            }
            if ("PUBLIC_STORE_TYPE".equals(classItemType)) {
                return publicFoldersFIcon;
            }
            if ("USER_TYPE".equals(classItemType)) {
                return mailboxFIcon;
            }

            // Prefix tests accept subclasses, e.g. IPF.Appointment.Birthday still gets the
            // calendar folder icon.
            if (classItemType.startsWith("IPF.Appointment")) {
                return calendarFIcon;
            }
            if (classItemType.startsWith("IPF.Contact")) {
                return contactsFIcon;
            }
            if (classItemType.startsWith("IPF.DeletedItems")) {
                return deletedItemsFIcon;
            }
            if (classItemType.startsWith("IPF.Drafts")) {
                return draftsFIcon;
            }
            if (classItemType.startsWith("IPF.Inbox")) {
                return inboxFIcon;
            }
            if (classItemType.startsWith("IPF.Journal")) {
                return journalFIcon;
            }
            if (classItemType.startsWith("IPF.JunkEmail")) {
                return junkEmailFIcon;
            }
            if (classItemType.startsWith("IPF.Outbox")) {
                return outboxFIcon;
            }
            if (classItemType.startsWith("IPF.SentItems")) {
                return sentItemsFIcon;
            }
            if (classItemType.startsWith("IPF.StickyNote")) {
                return notesFIcon;
            }
            // Catches any folder class starting with IPF.Task, including longer names.
            if (classItemType.startsWith("IPF.Task")) {
                return tasksFIcon;
            }

            // unresolved folder type
            return defaultFIcon;
        }
        else {
            // Message items use IPM. prefixes; anything unmatched ends with the plain document
            // icon.
            if (classItemType.startsWith("IPM.Activity")) {
                return journalMIcon;
            }
            // Meeting requests share the appointment icon; other IPM.Schedule.Meeting classes,
            // such as a cancellation, match nothing here and get the document icon.
            if (classItemType.startsWith("IPM.Appointment") || classItemType.startsWith("IPM.Schedule.Meeting.Request")) {
                return calendarMIcon;
            }
            if (classItemType.startsWith("IPM.Contact")) {
                return contactMIcon;
            }
            if (classItemType.startsWith("IPM.Document")) {
                // Documents with a non-empty full name get the icon SystemFileIcons picks for that
                // name; a null or empty name gets the generic file icon.
                if (documentPath != null && !"".equals(documentPath)) {
                    return SystemFileIcons.getIconForPathOrName(documentPath);
                }
                return defaultMIcon;
            }
            // Covers every IPM.Note subclass, e.g. IPM.Note.SMIME, with the icon the system shows
            // for an .eml file.
            if (classItemType.startsWith("IPM.Note")) {
                return emailMIcon;
            }
            if (classItemType.startsWith("IPM.Post")) {
                return postMIcon;
            }
            if (classItemType.startsWith("IPM.StickyNote")) {
                return noteMIcon;
            }
            // Must stay ahead of IPM.Task: IPM.TaskRequest.Accept starts with both, and only this
            // order gives it the request icon.
            if (classItemType.startsWith("IPM.TaskRequest")) {
                return taskRequestMIcon;
            }
            if (classItemType.startsWith("IPM.Task")) {
                return taskMIcon;
            }

            return defaultMIcon;
        }
    }
}
