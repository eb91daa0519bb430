/*
 * Stand-in for the sign-in and provisioning service: its user and group
 * look-ups and the roles each user or group holds per application.
 */
package com.brinera.css;

import com.brinera.css.common.CSSGroupIF;
import com.brinera.css.common.CSSPrincipalIF;
import com.brinera.css.common.CSSProvisionedGroupIF;
import com.brinera.css.common.CSSProvisionedUserIF;
import com.brinera.css.common.CSSUserIF;

import java.util.Map;

public interface CSSUserProvisioningAPIIF
{
  CSSUserIF[] getUsers(Map config, CSSPrincipalIF caller, String search, String accessType, String filter)
    throws CSSException;

  CSSGroupIF[] getGroups(Map config, CSSPrincipalIF caller, String search, String accessType, String filter)
    throws CSSException;

  CSSProvisionedUserIF getProvisioningInfoForUser(Map config, CSSPrincipalIF caller, CSSUserIF user,
    String[] apps) throws CSSException;

  CSSProvisionedGroupIF getProvisioningInfoForGroup(Map config, CSSPrincipalIF caller, CSSGroupIF group,
    String[] apps) throws CSSException;
}
