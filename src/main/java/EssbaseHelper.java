/*
 * Finds, through the CSS user provisioning API, the first user or group that matches a search
 * string and whose roles pass hasEssbaseRoles for at least one of the given application names.
 * Both lookups fetch the provisioning API from CSSSystem.getManager() on every call and share no
 * fields; main calls initCSS before either of them. Each lookup searches once and fetches each
 * hit's provisioning info for the whole appName array. It then checks the names in array order and
 * returns the first entry with a passing role set, or null. main authenticates a caller, runs the
 * user lookup and prints that entry's roles per application.
 */
import com.brinera.css.CSSException;
import com.brinera.css.CSSSystem;
import com.brinera.css.CSSUserProvisioningAPIIF;
import com.brinera.css.common.CSSGroupIF;
import com.brinera.css.common.CSSPrincipalIF;
import com.brinera.css.common.CSSProvisionedGroupIF;
import com.brinera.css.common.CSSProvisionedUserIF;
import com.brinera.css.common.CSSUserIF;

import java.util.HashMap;
import java.util.Map;

public class EssbaseHelper {

    /**
     * Init CSS
     */
    public void initCSS() {
        HashMap config   = new HashMap();

        try {
            CSSSystem.getInstance(
                    config, "c:\\Temp\\");
        } catch (Exception e) {
            // A failed start is only printed, so initCSS returns normally either way and callers
            // get no signal that it failed.
            System.out.println(e.getMessage());
        }
    }

    /**
     * This method returns the provisioning info of the first user matching
     * the search string that is provisioned with at least one Essbase role.
     */
    public CSSProvisionedUserIF getProvisionedUsers(
            Map config, CSSPrincipalIF caller, String searchString, String[] appName) throws CSSException {
        CSSUserIF[]               usersArray = null;
        CSSUserIF                 user       = null;
        CSSProvisionedUserIF      pu         = null;
        String[]                roles      = null;

        CSSUserProvisioningAPIIF provsn = CSSSystem.getManager().getCSSUserProvisioningAPIIF();


        // A null or empty result, or a null appName, skips the search loop and ends in the null
        // return below.
        usersArray = provsn.getUsers(config, caller, searchString, "hyperion.access.type.view", "hyperion.none");

        // find match
        if(usersArray != null && usersArray.length != 0 && appName != null) {

            for(int i=0; i!=usersArray.length; ++i) {
                user = usersArray[i];

                // Info is fetched once per user for all application names together; the inner loop
                // only reads roles out of it.
                pu = provsn.getProvisioningInfoForUser(config, caller, user, appName);

                // Users are tried in result order and names in appName order. If user A holds only
                // the native HUB role everywhere and user B holds any other role for the third
                // name, B's entry is returned after A's was fetched and rejected.
                for(int j=0; j!=appName.length; ++j) {
                    roles = pu.getRoles(appName[j]);
                    if(hasEssbaseRoles(roles)) {
                        return pu;
                    }

                }
            }
        }


        return null;
    }



    // get the first provisioned group that has at least one Essbase role
    public CSSProvisionedGroupIF getProvisionedGroups(
            Map config, CSSPrincipalIF caller, String searchString, String[] appName) throws CSSException {
        CSSGroupIF[]               groupArray = null;
        CSSGroupIF                 group      = null;
        CSSProvisionedGroupIF      pg         = null;
        String[]                roles      = null;

        CSSUserProvisioningAPIIF provsn = CSSSystem.getManager().getCSSUserProvisioningAPIIF();

        groupArray = provsn.getGroups(config,
                caller,
                searchString,
                "hyperion.access.type.view",
                "hyperion.none");

        // find match
        if(groupArray != null && groupArray.length != 0 && appName != null) {
            for(int i=0; i!=groupArray.length; ++i) {
                group = groupArray[i];

                // Same flow as the user lookup: one provisioning fetch per group, then the first
                // application name whose roles pass wins.
                pg = provsn.getProvisioningInfoForGroup(config, caller, group, appName);

                for(int j=0; j!=appName.length; ++j) {
                    roles = pg.getRoles(appName[j]);

                    if(hasEssbaseRoles(roles)) {
                        return pg;
                    }
                }
            }
        }

        return null;
    }



    // the rules to determine which provisioned entry has Essbase roles.
    // 1) roles are not null.
    // 2) number of roles != 0
    // 3) the only role is not the native HUB role.
    private boolean hasEssbaseRoles(String[] roles) {

        if(roles == null || roles.length == 0)
            return false;

        // The loop body only looks at roles[0], and only when there is exactly one role. So an
        // array holding just the native HUB role is rejected, while that role plus any other, or
        // any single different role, is accepted.
        for(int i=0; i!=roles.length; ++i) {
            if(roles.length == 1) {
                if("native://DN=cn=HUB:2,ou=HUB,ou=Roles,dc=css,dc=hyperion,dc=com?ROLE".equals( roles[0] )) {
                    return false;
                }
            }
        }

        return true;
    }


    public static void main(String[] args) {
        HashMap config = new HashMap();
        EssbaseHelper help = new EssbaseHelper();
        help.initCSS();
        String[] appName = new String[] {"ESB:Analytic Servers:EssbaseCluster-1:1",
                                  "ESBAPP:Demo_EssbaseCluster-1_1",
                                  "ESBAPP:DMDemo_EssbaseCluster-1_1",
                                  "ESBAPP:Sample_EssbaseCluster-1_1",
                                  "ESBAPP:ASOsamp_EssbaseCluster-1_1",
                                  "ESBAPP:Sample_U_EssbaseCluster-1_1",
                                  "ESBAPP:Sampeast_EssbaseCluster-1_1",
                                  "ESBAPP:Samppart_EssbaseCluster-1_1"};

        CSSProvisionedUserIF prov = null;
        try {
            // The principal from this authentication is the caller for every provisioning query
            // below, and the same empty config map is reused.
            CSSPrincipalIF caller = CSSSystem.getManager().getCSSAPIIF()
                    .authenticate(config, "admin", "password").getPrincipal();
            prov = help.getProvisionedUsers(config, caller, "admin", appName);
            if(prov == null) {
                System.out.println("Prov Entry: " + "NULL");
                return;
            }
            else {
                for(int i=0; i!=appName.length; ++i) {
                    String[] roles = prov.getRoles(appName[i]);
                    System.out.println("Application:  " + appName[i]);
                    // A null role array for an application is printed as NULL rather than
                    // iterated.
                    if(roles == null) {
                       System.out.println("Roles: " + "NULL");
                    }
                    else {
                        for(int j=0; j!=roles.length; ++j) {
                            System.out.println(j + "]" + ". " + roles[j]);
                        }
                    }
                }
            }
        }
        catch (CSSException e) {
           e.printStackTrace();
        }
    }

}
