/*
 * Counts failures in a window that opens at the first failure and lasts windowMillis (300000 ms),
 * refusing further attempts once maxFailures (3) is reached.
 */
package com.alrero.backup;

final class RetryLimiter
{
	private int failureCount = 0, maxFailures = 3;
	private long lastFailureTime = 0;
	private long windowMillis = 300000;

	public RetryLimiter(LicenseManager2 pLicenseManager2, long pTimeWindowMillis, int pMaxFailure)
	{
	}

	/**
	 * Always throws: the first two failures in a window give LicenseCodeException with the count,
	 * and the third gives RequestLimitException.
	 */
	public final void recordFailure() throws LicenseCodeException, RequestLimitException
	{
		if(System.currentTimeMillis() - lastFailureTime > windowMillis)
		{
			failureCount = 0;
		}
		if(failureCount == 0)
		{
			lastFailureTime = System.currentTimeMillis();
		}

		failureCount++;

		if(failureCount >= maxFailures)
		{
			throw new RequestLimitException();
		}
		throw new LicenseCodeException(failureCount);
	}

	public final void checkRetryLimit() throws RequestLimitException
	{
		if(System.currentTimeMillis() - lastFailureTime > windowMillis)
		{
			failureCount = 0;
		}
		if(failureCount >= maxFailures)
		{
			throw new RequestLimitException();
		}
	}
}
