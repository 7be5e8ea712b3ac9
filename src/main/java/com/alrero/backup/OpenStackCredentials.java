/*
 * Holds OpenStack login details and exchanges them for a token by posting a JSON
 * password-credentials request to the configured identity URL. fetchToken, an override from the
 * REST client base class, stores the token, user id and expiry through inherited setters. It also
 * records the swift service's public URL for each region in regionEndpoints. The region getters
 * and getTenantId read that map later, so getRegions and getTenantId return null until a fetch has
 * filled it. Both of them cache what they derive on first use.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.restclient.entity.openstack.AuthenticationEntity;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * <p>
 * An class that stores OpenStack credentials information. It is also responsible for obtaining a OpenStack
 * authentication token from the specified credentials.
 * <p>
 */
public class OpenStackCredentials extends com.ixdaria.afc.cloud.restclient.AbstractRestClient implements com.ixdaria.afc.cloud.restclient.TokenProvider
{
    /**
     * Jersey client built once in the constructor from the credentials and reused for every token
     * request.
     */
    protected Client client;
    private com.ixdaria.afc.cloud.BaseAccessInfo credentials; 
    private java.net.URL endpointUrl;
    private Map<String, String> regionEndpoints;
    /**
     * Filled only by getTenantId, from the last segment of the region's endpoint URL; the tenant
     * sent at login comes from tenantName instead.
     */
    private String tenantId;
    private String tenantName;
    /**
     * Default region: the region of the first swift endpoint seen while none was set.
     */
    private String region;
    /**
     * Set of region names built once from the endpoint map and then reused.
     */
    private Set<String> regions;


    public OpenStackCredentials(com.ixdaria.afc.cloud.BaseAccessInfo credentials, java.net.URL endpointUrl)
    {
        this(credentials, null, endpointUrl);
    }

    /**
     * SneakyThrows lets a checked exception raised while building the client or base class leave
     * the constructor without a throws clause.
     */
    @lombok.SneakyThrows
    private OpenStackCredentials(com.ixdaria.afc.cloud.BaseAccessInfo info, String tenantId, java.net.URL endpointUrl)
    {
        super(info.getUserName(), info.getPassword(), null);
        credentials = info;
        this.endpointUrl = endpointUrl;
        this.regionEndpoints = null;
        this.tenantId = null; 
        this.tenantName = null;
        this.region = null;
        this.regions = null;
        this.client = createHttpClient(credentials);
    }   
    
    public Client getClient() 
    {
        return client;
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value)
    {
        // Uses Jackson's JsonStringEncoder so quotes, backslashes and control characters in a
        // value cannot break the hand-built request body.
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    //Retrieve authentication token
    @Override
    protected String fetchToken()
    {
        // Returns the new token, or null when a successful reply cannot be parsed; any status
        // other than 200, 201 or 202 ends in a RuntimeException carrying the code and either the
        // body or the status details.
        String token = null;
        boolean success = false;
        if(debugEnabled) System.out.println("[OpenstackCredentials.refreshAccessToken] Access token has to be refreshed."); 
        Client c = getClient();
        WebResource target = c.resource(endpointUrl.toString());
        
        // Although it is named tenantId, this value comes from tenantName, which is filled in from
        // an OpenStackAccessInfo credential's getTenantId() on the first call and reused after that.
        String tenantId = this.tenantName;
        if (tenantId == null && credentials instanceof com.ixdaria.afc.cloud.OpenStackAccessInfo)
        {
            if (((com.ixdaria.afc.cloud.OpenStackAccessInfo)credentials).getTenantId() != null)
                tenantName = ((com.ixdaria.afc.cloud.OpenStackAccessInfo)credentials).getTenantId();
            tenantId = this.tenantName;
        } 
                   
        // The tenant is sent as an empty string when none is known; the username and password
        // fields take the values of the inherited getEndpoint and getAccountId.
        String body = "{\"auth\": {\"tenantId\": \"" + (tenantId == null ? "" : escapeJson(tenantId)) + "\", \"passwordCredentials\": {\"username\": \"" + escapeJson(this.getEndpoint()) + "\", \"password\": \"" + escapeJson(this.getAccountId()) + "\"}}}";            
        ClientResponse cResp = target.accept(MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, body);            
        if(cResp.getStatus() == 200 || cResp.getStatus() == 201 || cResp.getStatus() == 202)
        {
            String jason = cResp.getEntity(String.class);
            try
            {               
                AuthenticationEntity jsonObj = (AuthenticationEntity)BackupSetActions.parseJson(jason, AuthenticationEntity.class);
                
                token = jsonObj.getAccess().getToken().getId();
                setToken(token);
                
                String sessionId = jsonObj.getAccess().getUser().getId();
                setSessionId(sessionId);
                
                // The expiry is parsed as UTC; a value in another form raises ParseException,
                // which is only printed.
                SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
                ft.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
                setTokenExpiry(ft.parse(jsonObj.getAccess().getToken().getExpires()));
                
                //Get region endpoints
                Map<String, String> endpoints = new HashMap<String, String>();
                AuthenticationEntity.Access.ServiceCatalog swiftServiceCatalog = null;
                // Takes the first catalog entry named swift and ignores any later ones.
                for (AuthenticationEntity.Access.ServiceCatalog serviceCatalog : jsonObj.getAccess().getServiceCatalog())
                {
                    if(serviceCatalog.getName().equals("swift"))
                    {
                        swiftServiceCatalog = serviceCatalog;
                        break;
                    }                 
                }
                // A missing swift entry is treated as an error only when a non-empty tenant was
                // sent; without a tenant, an empty endpoint map is stored.
                if (tenantId != null && !tenantId.equals("") && swiftServiceCatalog == null)
                {
                    throw new com.ixdaria.afc.cloud.CloudException("[OpenStackCredentials.refreshAccessToken] Failed to obtain endpoint list of swift service");
                }
                if (swiftServiceCatalog != null)
                {
                    // When regions repeat, the later endpoint's public URL replaces the earlier
                    // one in the map.
                    for (AuthenticationEntity.Access.ServiceCatalog.EndPoint endpoint : swiftServiceCatalog.getEndpoints())
                    {
                        if (this.region == null)
                        {
                            this.region = endpoint.getRegion();
                        }
                        endpoints.put(endpoint.getRegion(), endpoint.getPublicURL());
                    }
                }
                this.setRegionEndpoints(endpoints);
                
                success = true;
            }
            catch (JsonMappingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (java.text.ParseException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // In debug mode, failure is reported here whichever parse exception was printed.
                if(debugEnabled && !success)
                {
                    System.out.println("[OpenstackCredentials.refreshAccessToken] Failed to refresh access token!");

                }
            }
        }
        else
        {
            String errmsg;
            if(cResp.hasEntity())
            {
                String jason = cResp.getEntity(String.class);
                errmsg = "[OpenStackCredentials.refreshAccessToken] Failed: HTTP error code: " + cResp.getStatus() + ", error message: " + jason;
            }
            else
            {
                Response.StatusType respStatusType = cResp.getStatusInfo();
                errmsg = "[OpenStackCredentials.refreshAccessToken] Failed: HTTP error code: " + cResp.getStatus() + ", response status type: " + respStatusType.getFamily() + ", "
                          + "reason phrase: " + respStatusType.getReasonPhrase() + ", status code: " + respStatusType.getStatusCode();
            }
            throw new RuntimeException(errmsg);
        }
        return token;
    }

    /**
     * Looks the region up in the map filled by fetchToken, so a fetch must have stored the map
     * first.
     */
    public String getEndpoint(String region)
    {
        return regionEndpoints.get(region);
    }
    
    public String getRegionEndpoint()
    {
        if (getRegion() == null)
            return null;
        else
            return getEndpoint(getRegion());
    }
    
    protected void setRegionEndpoints(Map<String, String> endpoints)
    {
        this.regionEndpoints = endpoints;
    }
    
    public java.net.URL getUrl()
    {
        return endpointUrl;
    }
    
    /**
     * Derives the tenant id from the text after the last slash of the current region's endpoint
     * (x/v1/abc gives abc) and caches it; when no region or endpoint is known it stays null and is
     * tried again on the next call.
     */
    public String getTenantId()
    {
        if (tenantId == null)
        {
            String endpoint = getRegionEndpoint();
            if (endpoint != null)
                tenantId = endpoint.substring(endpoint.lastIndexOf("/") + 1);
        }
        return tenantId;
    }

    protected void setRegion(String region)
    {
        this.region = region;
    }
    
    public String getRegion()
    {
        return region;
    }
    
    /**
     * Returns null before any endpoints are stored; the copy of the key set is made once, so
     * regions from a later fetch do not appear in it.
     */
    public Set<String> getRegions()
    {
        if (regionEndpoints == null)
            return null;
        if (regions == null)
        {
            regions = new HashSet<String>();
            regions.addAll(regionEndpoints.keySet());
        }
        return regions;
    }
}
