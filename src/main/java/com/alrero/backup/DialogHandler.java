/*
 * Turns operation errors into dialogs. addError shows a finished message through the message
 * listener. formatError asks a yes/no or multiple-choice question and returns the answer as a
 * string. Both first run the subject and detail through VMHostVCenter.decodeUrl and then build the
 * text with VmUtil.buildMessage. Any dialog passed as null is skipped. Progress and error-removal
 * calls are accepted but have no effect, and no errors are ever stored.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

final class DialogHandler implements ErrorHandler2
{
	private MessageListener dialogInfo = null;
	private YesNoPrompt dialogYesNo = null;
	private TypedConfirmHandler dialogOption = null;
	
	public DialogHandler(MessageListener dialogInfo, YesNoPrompt dialogYesNo,
			TypedConfirmHandler dialogOption) 
	{
		this.dialogInfo = dialogInfo;
		this.dialogYesNo = dialogYesNo;
		this.dialogOption = dialogOption;
	}
	
	public void addError(OperationError errorMessage) 
	{
		// Errors without a cause are dropped, because the cause's message is the third part of the
		// text that is shown.
		if( errorMessage == null || errorMessage.getCause() == null ) 
		{
			return;
		}
	
		String subject = errorMessage.getName4();
		String detail = errorMessage.getInfo();
		subject = VMHostVCenter.decodeUrl(subject);
		detail = VMHostVCenter.decodeUrl(detail);
		VmUtil.translateMessage(ProjectInfo.getResource(), "Virtual Machine Message");
		String message = VmUtil.buildMessage(subject, detail, errorMessage.getCause().getMessage());
		if( dialogInfo != null )
		{
			dialogInfo.onMessage(2, message, true);
		}
	}
	public void removeError(OperationError errorMessage) 
	{
		// not implemented
	}

	public String formatError(OperationError errorMessage) 
	{
		if( errorMessage != null )
		{
			String subject = errorMessage.getName4();
			String detail = errorMessage.getInfo();
			subject = VMHostVCenter.decodeUrl(subject);
			detail = VMHostVCenter.decodeUrl(detail);

			// For "yesno", the task name is shown as the question, at level 2 when partial and 3
			// otherwise. The answer comes back as "yes" or "no"; with no prompt the method falls
			// through to null.
			if( "yesno".equals(errorMessage.getOperation()) )
			{
				errorMessage.getQueue();
				String message = VmUtil.buildMessage(subject, detail, errorMessage.getTaskName());
				boolean partial = errorMessage.isPartial();
				
				Boolean decision = null;
				if( dialogYesNo != null )
				{
					dialogYesNo.showMessage(partial ? 2 : 3, message, true);
					decision = new Boolean(dialogYesNo.isYes());
				}
				if( decision != null )
				{
					if( decision.booleanValue() )
					{
						return "yes";
					}
					else
					{
						return "no";
					}
				}
			}
			else if( "choice".equals(errorMessage.getOperation()) )
			{
				errorMessage.getQueue();
				String message = VmUtil.buildMessage(subject, detail, errorMessage.getTaskName());
				NamePair[] options = errorMessage.getDetails();
				int defOption = errorMessage.getCount();
				boolean partial = errorMessage.isPartial();
				
				if( dialogOption != null )
				{
					dialogOption.prompt(partial ? 2 : 3,
                                                message, options, defOption);
					NamePair decision = dialogOption.getUserOption();
					if( decision != null )
					{
						return decision.getName();
					}
				}
			}			
		}
		// Null is returned for a null error, for an operation other than "yesno" or "choice", and
		// whenever no dialog produced an answer.
		return null;
	}
	public void setProgress(String sName, int iProgress) 
	{
		// not implemented
	}
	public boolean hasErrors() 
	{
		// Always false, since addError only displays a message and keeps nothing.
		return false;		
	}
	public String translate(String key) 
	{
		// Keys are resolved against the project resource through VmUtil.
		return VmUtil.translateMessage(ProjectInfo.getResource(), key);
	}

}
