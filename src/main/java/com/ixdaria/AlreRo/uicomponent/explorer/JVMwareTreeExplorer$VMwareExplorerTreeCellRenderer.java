/*
 * Decides how each node of the VMware explorer tree is drawn: its font, colour, icon and tooltip,
 * each worked out from the node's user object and from the status that
 * JVMwareTreeExplorer.getNodeState reports for it. Registered disk locators, and nodes whose
 * status is one of six listed values, are drawn italic and gray. Status-aware icons are swapped
 * for their status variant, and tooltips prefer a path or identifier read from the user object.
 * Anything not handled here falls back to ExplorerTreeCellRenderer.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.VmDiskLocator;
import com.alrero.backup.FileEntry;
import com.alrero.backup.EntityStatus;
import com.alrero.backup.VmDriveConfig;
import com.alrero.backup.VmConfig;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

public class JVMwareTreeExplorer$VMwareExplorerTreeCellRenderer
   extends ExplorerTreeCellRenderer {
    /**
     * True only for a non-null user object that is a DatastoreNode, FileNode or FolderNode; a null
     * node or a null user object yields false.
     */
    protected final boolean isResourceNode(ExplorerTreeNode node)
    {
        Object obj;
        if(node != null)
            obj = node.getUserObject();
        else
            obj = null;
        if(obj == null || !(obj instanceof DatastoreNode) && !(obj instanceof FileNode) && !(obj instanceof FolderNode))
            return false;
        return true;
    }

    protected final Font resolveFont(ExplorerTreeNode node, Font defaultFont)
    {
        Font font;
        font = super.resolveFont(node, defaultFont);
        if(node != null)
        {
            Object obj = node.getUserObject();

            // A disk locator that is not unregistered is italicised before its status is looked
            // up; deriveFont(2) keeps the size and sets the style to Font.ITALIC.
            if(obj instanceof VmDiskLocator && !((VmDiskLocator)obj).isUnregistered())
                return font.deriveFont(2);
            EntityStatus entitystatus = JVMwareTreeExplorer.getNodeState(obj);
            // These six statuses must match the list in resolveColor, so that the italic nodes and
            // the gray nodes stay the same set.
            if(entitystatus == EntityStatus.Disconnected || entitystatus == EntityStatus.InActive || entitystatus == EntityStatus.NotResponse || entitystatus == EntityStatus.Orphaned || entitystatus == EntityStatus.InAccessible || entitystatus == EntityStatus.InValid)
                return font.deriveFont(2);
        }
        return font;
    }

    protected final Color resolveColor(ExplorerTreeNode node)
    {
        if(node != null)
        {
            Object obj = node.getUserObject();

            // Mirrors resolveFont: registered disk locators and the same six statuses turn gray,
            // and every other node keeps the base colour.
            if(obj instanceof VmDiskLocator && !((VmDiskLocator)obj).isUnregistered())
                return Color.GRAY;
            EntityStatus entitystatus = JVMwareTreeExplorer.getNodeState(obj);
            if(entitystatus == EntityStatus.Disconnected || entitystatus == EntityStatus.InActive || entitystatus == EntityStatus.NotResponse || entitystatus == EntityStatus.Orphaned || entitystatus == EntityStatus.InAccessible || entitystatus == EntityStatus.InValid)
                return Color.GRAY;
        }
        return super.resolveColor(node);
    }

    protected final Icon resolveIcon(ExplorerTreeNode node, boolean leaf)
    {
        if(node != null)
        {
            Icon icon = node.getIcon();
            // Status icons carry their alternate images; for example, a host node whose status is
            // NotResponse shows the not-responding image, while any other status keeps the base
            // icon.
            if(icon instanceof ConnectionStatusIcon)
            {
                EntityStatus entitystatus = JVMwareTreeExplorer.getNodeState(node.getUserObject());
                Icon connectionIcon = null;
                if(entitystatus == EntityStatus.Disconnected)
                    connectionIcon = ((ConnectionStatusIcon)icon).getDisconnectedIcon();
                else
                if(entitystatus == EntityStatus.NotResponse)
                    connectionIcon = ((ConnectionStatusIcon)icon).getNotRespondingIcon();
                // A variant getter that returns null falls back to the base icon, so the node is
                // never drawn without one.
                return connectionIcon == null ? icon : connectionIcon;
            }
            if(icon instanceof PowerStateIcon)
            {
                EntityStatus powerStatus = JVMwareTreeExplorer.getNodeState(node.getUserObject());
                Icon powerStateIcon = null;
                // PowerOn and Running share the running image; icons of neither special type go to
                // the superclass.
                if(powerStatus == EntityStatus.PowerOn || powerStatus == EntityStatus.Running)
                    powerStateIcon = ((PowerStateIcon)icon).getRunningIcon();
                else
                if(powerStatus == EntityStatus.Suspended)
                    powerStateIcon = ((PowerStateIcon)icon).getSuspendedIcon();
                return powerStateIcon == null ? icon : powerStateIcon;
            }
        }
        return super.resolveIcon(node, leaf);
    }

    protected final String getTooltip(ExplorerTreeNode node)
    {
        Object obj;
        if(node != null)
            obj = node.getUserObject();
        else
            obj = null;
        if(obj != null)
        {
            String s = null;
            // The first matching type wins; a registered VmDiskLocator shows its VM id, and an
            // unregistered one gets no text here.
            if(obj instanceof VmDriveConfig)
                s = ((VmDriveConfig)obj).buildData();
            else
            if(obj instanceof VmConfig)
                s = ((VmConfig)obj).getVmxPath();
            else
            if(obj instanceof FileEntry)
                s = ((FileEntry)obj).getPath();
            else
            if(obj instanceof VmDiskLocator)
                if (!((VmDiskLocator)obj).isUnregistered())
                    s = ((VmDiskLocator)obj).getVmId();
            // Null or empty text falls through to the superclass tooltip.
            if(s != null && s.length() > 0)
                return s;
        }
        return super.getTooltip(node);
    }

    protected JVMwareTreeExplorer$VMwareExplorerTreeCellRenderer()
    {
    }
}
