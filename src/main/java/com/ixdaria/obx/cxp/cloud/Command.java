package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * <p>Representation of the command setting item.</p>
 */
public class Command extends Key
{
    /**
     * Constructs an empty command.
     */
    public Command()
    {
        // An empty command still gets a time-based ID through the constructor it calls.
        this("", "", "", "");
    }

    /**
     * Constructs a command.
     *
     * @param name - the friendly name of the command.
     * @param command - the command line/script.
     * @param workingDir - the working directory of the command
     * @param type - the command type.
     */
    public Command(String name, String command, String workingDir, String type)
    {
        // The ID is the current time in milliseconds, so commands created within the same
        // millisecond get the same ID.
        this(Long.toString(System.currentTimeMillis()), name, command, workingDir, type);
    }

    /**
     * Constructs a command.
     *
     * @param id - the command's unique id.
     * @param name - the friendly name of the command.
     * @param command - the command line/script.
     * @param workingDir - the working directory of the command
     * @param type - the command type.
     */
    public Command(String id, String name, String command, String workingDir, String type)
    {
        super("com.ixdaria.obx.cxp.cloud.Command");
        // Multiple instances of Command may exist under one parent.
        this.setAllowMultiple(true);

        this.id = id;
        this.name = name;
        this.command = command;
        this.workingDir = workingDir;
        this.type = type;
    }

    /**
     * Returns the command's unique ID.
     *
     * @return ID of the command.
     */
    public final String getId()
    {
        return id;
    }

    /**
     * Returns the friendly name of the command.
     *
     * @return the name of the command.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Sets the friendly name of the command.
     *
     * @param name - name to set.
     */
    public final void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the command line/script.
     *
     * @return the command line/script.
     */
    public final String getCommand()
    {
        return command;
    }

    /**
     * Sets the command line/script.
     *
     * @param command - command line
     */
    public final void setCommand(String command)
    {
        this.command = command;
    }

    /**
     * Returns the working directory of the command.
     *
     * @return the working directory of the command.
     */
    public final String getWorkingDir()
    {
        return workingDir;
    }

    /**
     * Sets the working directory of the command.
     *
     * @param workingDir - the working directory to set.
     */
    public final void setWorkingDir(String workingDir)
    {
        this.workingDir = workingDir;
    }

    /**
     * Returns the command type.
     *
     * @return the command type.
     */
    public final String getType()
    {
        return type;
    }

    /**
     * Stored values are rebuilt from the fields, so the value names here must match those in
     * postRead.
     */
    protected void preWrite()
    {
        this.clearValues();
        this.updateValue("id", this.id);
        this.updateValue("name", this.name);
        this.updateValue("command", this.command);
        this.updateValue("working-dir", this.workingDir);
        this.updateValue("type", this.type);
    }

    protected void postRead() throws SettingException.InvalidValueTypeExpt
    {
        id = this.getStringValue("id");
        name = this.getStringValue("name");
        command = this.getStringValue("command");
        workingDir = this.getStringValue("working-dir");
        type = this.getStringValue("type");
    }

    /**
     * Only the key name is checked. Empty command or type strings are accepted.
     */
    public void validate() throws SettingException
    {
        String namespace = this.getKeyName();
        if(!namespace.equals("com.ixdaria.obx.cxp.cloud.Command"))
        {
            throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.Command");
        }
    }

    /**
     * All five fields count, including the ID, so identical commands with different IDs are not
     * equal.
     */
    public boolean equals(Object object)
    {
        if(object == null || !(object instanceof Command))
        {
            return false;
        }

        Command filter = (Command)object;
        if(!StringUtil.isEqual(id, filter.id))
        {
            return false;
        }
        if(!StringUtil.isEqual(name, filter.name))
        {
            return false;
        }
        if(!StringUtil.isEqual(command, filter.command))
        {
            return false;
        }
        if(!StringUtil.isEqual(workingDir, filter.workingDir))
        {
            return false;
        }
        if(!StringUtil.isEqual(type, filter.type))
        {
            return false;
        }
        return true;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Command: ID = ").append(id);
        sb.append(", Name = ").append(name);
        sb.append(", Command = ").append(command);
        sb.append(", Working Dir = ").append(workingDir);
        sb.append(", Type = ").append(type);
        return sb.toString();
    }

    public final Command copy()
    {
        Command rtn = new Command();

        return copyTo(rtn);
    }

    /**
     * Copies every field into the given instance and returns it. A null target falls back to a
     * fresh copy.
     */
    public final Command copyTo(Command rtn)
    {
        if(rtn == null)
        {
            return copy();
        }

        rtn.setAllowMultiple(this.isAllowMultiple());

        rtn.id = id;
        rtn.name = name;
        rtn.command = command;
        rtn.workingDir = workingDir;
        rtn.type = type;

        return rtn;
    }

    public Object clone()
    {
        return copy();
    }

    private String id;
    private String name;
    private String command;
    private String workingDir;
    private String type;
}
