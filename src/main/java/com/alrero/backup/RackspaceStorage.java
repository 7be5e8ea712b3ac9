/*
 * Manages Rackspace object storage on top of the OpenStack manager. login authenticates against
 * the Rackspace identity endpoint and creates a RackspaceRestClient. It then resolves the region,
 * falling back to the account's username as the code, checks that the region has a known host,
 * selects it, and creates the top-level container if it is missing. getAuthToken logs in when
 * needed, and getStorage hands the client to the base class. Checked failures leave through
 * sneakyThrow.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudLoginFailedException;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.cloud.RackspaceAccessInfo;
import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.afc.cloud.restclient.ProxyCredentials;
import com.ixdaria.afc.cloud.restclient.ServiceException2;
import com.ixdaria.afc.cloud.restclient.entity.openstack.ContainerEntity;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.util.ConcurrencyManager;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * <p>
 * <b>Rackspace</b> object storage service provider.
 * </p>
 *
 */
public final class RackspaceStorage extends OpenStackManager
{
	/**
	 * Region resolved by the last successful login call; null until then or after a failed
	 * lookup.
	 */
	private RackspaceLocation location;

	/**
	 * Sole constructor.
	 * 
	 * @param accessInfo the access account info.
	 */
	public RackspaceStorage(RackspaceAccessInfo accessInfo, File tempDir, ConcurrencyManager cm, CloudEventSource source, BandwidthThrottle throttle) throws CloudException
	{
		super(accessInfo, tempDir, cm, source, throttle, accessInfo.getTopDir());
	}

	@Override
	public final String login()
	{
		try
		{
			String methodName = "RackspaceManager.login";
			String prefix = new StringBuilder("[").append(methodName).append("] ").toString();
			RackspaceCredential session = null;
			try
			{
				URL url = new URL("https://identity.api.rackspacecloud.com/v2.0/tokens");
				session = new RackspaceCredential(accessInfo, url);
				// session and storage are replaced and loggedIn is reset before any network work.
				// A login that fails part way therefore leaves loggedIn false, and getAuthToken
				// will try again.
				this.session = session;
				loggedIn = false;
				RackspaceRestClient storage = new RackspaceRestClient(session, accessInfo);
				this.storage = storage;
				// The first getToken call fills the client's cached user info, whose username is
				// taken as the account id.
				final String accountID = storage.getToken().getUsername();
				String locationId = accessInfo.getLocation();
				if (locationId == null)
				{
					if (infoEnabled)
					{
						System.out.println(new StringBuilder(prefix).append("Default location is selected: ").append(accountID).toString());
					}
					// With no configured location, the account id itself is passed to
					// RackspaceLocation.fromCode as the location code.
					locationId = accountID;
				}

				location = null;

				try
				{
					location = RackspaceLocation.fromCode(locationId);
				}
				catch (Exception e)
				{
					if (debugEnabled) e.printStackTrace();
					// Any parse failure becomes a CloudLoginFailedException that carries the code
					// that was tried.
					throw new CloudLoginFailedException(accessInfo, locationId, e);
				}

				// A code that parses but has no host in RegionEndpoints is also rejected, before
				// any storage call is made.
				if (RegionEndpoints.getHost(location.getCode()) == null) throw new CloudLoginFailedException(accessInfo, location.getCode());

				storage.setLocation(location);
				List<ContainerEntity> containers = storage.listContainers();
				String containerName = null;
				// Only an exact name match with topDir counts. If no listed container matches,
				// topDir is created.
				for (ContainerEntity container : containers)
				{
					if (container.getName().equals(topDir))
					{
						containerName = container.getName();
					}
				}
				if (containerName == null) storage.createContainer(topDir);
				// loggedIn is set only after the container is known to exist, so a failure in any
				// earlier step causes getAuthToken to retry login.
				loggedIn = true;

				return new StringBuilder("Login successfully, Username: ").append(accessInfo.getUserName()).toString();
			}
			catch (ServiceException2 e)
			{
				String msg = "Failed to login Rackspace";
				if (debugEnabled) e.printStackTrace();
				new StringBuilder().append(prefix).append(msg).append(" ").append(e.getMessage());
				// This wraps the original ServiceException2. Other exceptions, such as
				// CloudLoginFailedException, reach the outer handler unchanged.
				throw new LoginFailedException(accessInfo, e);
			}
		}
		catch (Throwable t)
		{
			// Rethrows the throwable unwrapped, since login declares no checked exceptions.
			throw sneakyThrow(t);
		}
	}

	public final String getAuthToken()
	{
		// Logs in lazily when no session exists yet or the last login did not complete; login
		// errors propagate from here.
		if (session == null || !loggedIn) login();

		if (session instanceof RackspaceCredential)
		{
			RackspaceCredential cred = (RackspaceCredential) session;
			ProxyCredentials token = cred.getUserInfo();
			// Returns the getHost value of the credential's user info. A session of any other type
			// yields null.
			return token.getHost();
		}
		return null;
	}

	@Override
	public final IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	@Override
	protected final void checkRunningTasks()
	{
		super.checkRunningTasks();
	}

	@Override
	protected final OpenStackStorageService getStorage()
	{
		// Returns null whenever storage is not a RackspaceRestClient, including when it is null.
		if (storage instanceof RackspaceRestClient) return (RackspaceRestClient) storage;
		return null;
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
