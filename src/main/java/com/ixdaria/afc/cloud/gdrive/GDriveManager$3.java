/*
 * Uploads the content of a BlockBuffer as a new Google Drive file with the given title under one
 * parent folder, on its own thread via run. Each attempt streams the buffer's input through a
 * progress-reporting stream. A retryable failure resets that stream and tries again, for up to
 * four attempts. On success the manager caches the resulting attribute under the path; on any
 * final failure the error is stored on the buffer instead of being thrown. The task registers
 * itself as running with the manager for its whole duration.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.io.BlockBuffer;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class GDriveManager$3 implements Runnable
{
	private BlockBuffer buffer;
	private InputStream in;
	private String title;
	private String parentId;
	private String path;

	private GDriveManager manager;
	private GDriveManager owner;

	GDriveManager$3(GDriveManager manager, BlockBuffer buffer, String title, String parentId, String path)
	{
		this.manager = manager;
		this.buffer = buffer;
		this.title = title;
		this.parentId = parentId;
		this.path = path;

		in = new ProgressInputStream(this.buffer.getInputStream(), this.manager.eventManager);
		owner = this.manager;
	}

	public final void run()
	{
		boolean success = false;
		boolean fatal = false;
		try
		{
			// Registered before any work; the outer finally removes it whatever the outcome.
			GDriveManager.addRunningTask(owner, this);

			File file = new File();
			file.setTitle(title);
			file.setMimeType("application/octet-stream");
			file.setParents(Arrays.asList(new ParentReference[] { new ParentReference().setId(parentId) }));

			// Counts failed retryable attempts; any fatal error sets it to 4, which ends the loop
			// and makes the finally block rethrow.
			int tryCount = 0;
			Exception err = null;
			do
			{
				try
				{
					// The upload does not close the stream, so it can still be reset after a
					// failed attempt; it is closed once in the outer finally.
					InputStreamContent content = new InputStreamContent(null, in).setCloseInputStream(false);

					// Called before every attempt, including the first with tryCount 0.
					manager.waitForRetry(tryCount);
					GDriveManager.logDebug("GDriveManager.getOutputStream$Runnable.run()", "Start access service for path: " + path);

					Drive.Files.Insert request = manager.drive.files().insert(file, content);
					request.setDisableGZipContent(true);
					request.setConvert(false); // disable format conversion for documents

					GDriveManager.prepareRequest(request);

					MediaHttpUploader uploader = request.getMediaHttpUploader();
					uploader.setDirectUploadEnabled(true); // upload the whole content in a single request
					uploader.setDisableGZipContent(true);

					File uploaded = request.execute();

					GDriveFileAttribute attrib = new GDriveFileAttribute(parentId, uploaded, path, title);
					// The attribute is built from the File the server returned, so the cached file
					// id and download URL are the new ones.
					manager.cache.save(path, attrib);
					success = true;
				}
				catch (GoogleJsonResponseException je)
				{
					// 401: Invalid Credentials, 403: Rate Limit Exceeded, 403: User Rate Limit Exceeded,
					// 500: Internal Error, 503: Backend Error are retried
					if (je.getStatusCode() == 401 || je.getStatusCode() == 403 || je.getStatusCode() == 500 || je.getStatusCode() == 503)
					{
						if (je.getStatusCode() == 403)
						{
							// Only this quota message turns a 403 into a fatal
							// QuotaExceededException, which is thrown out of the loop; other 403s
							// are retried.
							if (je.getDetails().getMessage().equals("The user has exceeded their Drive storage quota"))
							{
								fatal = true;
								tryCount = 4;
								err = new QuotaExceededException(CloudType.GDrive.name(), "GDrive quota exceeded", je);
								throw (QuotaExceededException) err;
							}
						}
						tryCount = tryCount + 1;
					}
					else
					{
						// Any other status code is fatal and ends the loop.
						fatal = true;
						tryCount = 4;
					}

					err = je;
					String errMsg = "Failed to get OutputStream of file: " + path + " for the " + tryCount + " times.";
					GDriveManager.logJsonError("GDriveManager.getOutputStream$Runnable.run()", errMsg, je);

					if (CloudConstants.debugEnabled)
					{
						je.printStackTrace();
					}
				}
				catch (HttpResponseException he)
				{
					// Reached only for HTTP errors without JSON details, because
					// GoogleJsonResponseException is a subclass of HttpResponseException and is
					// caught first; the same four codes are retried.
					if (he.getStatusCode() == 401 || he.getStatusCode() == 403 || he.getStatusCode() == 500 || he.getStatusCode() == 503)
					{
						tryCount = tryCount + 1;
					}
					else
					{
						fatal = true;
						tryCount = 4;
					}

					err = he;
					String errMsg = "Failed to get OutputStream of file: " + path + " for the " + tryCount + " times.";
					GDriveManager.logHttpError("GDriveManager.getOutputStream$Runnable.run()", errMsg, he);

					if (CloudConstants.debugEnabled)
						he.printStackTrace();
				}
				catch (IOException e)
				{
					// Any other IOException is treated as retryable.
					tryCount = tryCount + 1;
					err = e;
					String errMsg = "Failed to get OutputStream of file: " + path + " for the " + tryCount + " times." + " (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
					GDriveManager.logDebug("GDriveManager.getOutputStream$Runnable.run()", errMsg);

					if (CloudConstants.debugEnabled)
						e.printStackTrace();
				}
				finally
				{
					// Example: a 503 on the first attempt leaves tryCount at 1, so the stream is
					// reset and the loop retries; a fourth failure reaches tryCount 4 and err is
					// rethrown to the outer handlers.
					if (!success)
					{
						if (!fatal)
						{
							try
							{
								in.reset();
							}
							catch (IOException iex)
							{
								// A stream that cannot be reset cannot be resent, so the failure
								// becomes fatal.
								String errMsg = "Content of InputStreamContent is failed to be reset. Error is not recoverable: (" + iex.getMessage() + "), sPath: " + path;
								GDriveManager.logDebug("GDriveManager.getOutputStream$Runnable.run()", errMsg);
								fatal = true;
								tryCount = 4;
							}
						}

						// err is rethrown only when the error is fatal or the retries are used up;
						// otherwise the loop condition starts the next attempt.
						if (tryCount != 0)
						{
							if (fatal || tryCount >= 4)
								throw err;
							GDriveManager.logDebug("GDriveManager.getOutputStream$Runnable.run()", "This request will be retry soon, sPath: " + path);
						}
					}
				}
			}
			while (!success && tryCount < 4);
		}
		catch (CloudException ce)
		{
			if (CloudConstants.debugEnabled)
			{
				Throwable t = ce.getCause();
				if (t instanceof GoogleJsonResponseException)
				{
					GoogleJsonResponseException je = (GoogleJsonResponseException) t;
					String errMsg = "Failed to obtain OutputStream from Google Drive, path: " + path;
					GDriveManager.logJsonError("GDriveManager.getOutputStream$Runnable.run()", errMsg, je);

					errMsg += errMsg + " (HTTP code " + je.getStatusCode() + ": " + je.getStatusMessage() + ") Json message: " + ((je.getDetails() == null) ? "null" : je.getDetails().getMessage());

					je.printStackTrace();
				}
			}
			// Storing the exception on the buffer hands the failure to the buffer's user, since
			// run cannot throw it.
			buffer.setException(ce);
		}
		catch (GoogleJsonResponseException je)
		{
			String errMsg = "Failed to obtain OutputStream from Google Drive, path: " + path;
			GDriveManager.logJsonError("GDriveManager.getOutputStream$Runnable.run()", errMsg, je);

			GoogleJsonError e = je.getDetails();
			String errJsonMsg = (e == null) ? "null" : e.getMessage();
			errMsg += " (HTTP code " + je.getStatusCode() + ": " + je.getStatusMessage() + ") Json message: " + errJsonMsg;

			if (CloudConstants.debugEnabled)
				je.printStackTrace();

			// Each remaining failure is wrapped in a CloudException, with its status and message
			// added, before being stored on the buffer.
			CloudException soEx = new CloudException("[GDriveManager.getOutputStream$Runnable.run()] " + errMsg, je);
			buffer.setException(soEx);
		}
		catch (HttpResponseException he)
		{
			String errMsg = "Failed to obtain OutputStream from Google Drive, path: " + path;
			GDriveManager.logHttpError("GDriveManager.getOutputStream$Runnable.run()", errMsg, he);

			errMsg += " (HTTP code " + he.getStatusCode() + ": " + he.getStatusMessage() + ")";

			if (CloudConstants.debugEnabled)
				he.printStackTrace();

			CloudException soEx = new CloudException("[GDriveManager.getOutputStream$Runnable.run()] " + errMsg, he);
			buffer.setException(soEx);
		}
		catch (Exception e)
		{
			String errMsg = "Failed to obtain OutputStream from Google Drive, path: " + path + ", (" + e.getClass().getCanonicalName() + ": " + e.getMessage() + ")";
			GDriveManager.logDebug("GDriveManager.getOutputStream$Runnable.run()", errMsg);

			if (CloudConstants.debugEnabled)
				e.printStackTrace();

			CloudException soEx = new CloudException("[GDriveManager.getOutputStream$Runnable.run()] " + errMsg, e);
			buffer.setException(soEx);
		}
		finally
		{
			try
			{
				// Close errors are ignored; the nested finally still unregisters the task.
				in.close();
			}
			catch (Exception ex)
			{
			}
			finally
			{
				GDriveManager.removeRunningTask(owner, this);
			}

			// Reports how many upload tasks are still running after this one has been removed.
			GDriveManager.logDebug("GDriveManager.getOutputStream$Runnable.run()", "Upload path: " + path + ((success) ? " successfully," : " with error!") + " still " + manager.runningTasks.size() + " upload tasks are running.");
		}
	}
}
