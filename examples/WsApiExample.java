import com.lorlerix.jsdk.api.WsApi;
import com.lorlerix.jsdk.api.model.request.GetOrganizationPoliciesRequest;
import com.lorlerix.jsdk.api.model.response.GetPoliciesResponse;
import com.lorlerix.jsdk.api.model.response.PolicyDto;
import com.lorlerix.jsdk.api.utils.WsApiBuilder;
import com.lorlerix.jsdk.api.utils.WsProxy;

/**
 * Prints the organization's policies. The client is built from WSJS_ORG_TOKEN, WSJS_USER_KEY and
 * WSJS_BASE_URL; four optional arguments name a proxy: host port user password.
 */
public class WsApiExample {

    public static void main(String[] args) throws Exception {
        WsApiBuilder builder = WsApiBuilder.create();
        if (args.length == 4) {
            builder.setProxy(new WsProxy(args[0], Integer.valueOf(args[1]), args[2], args[3]));
        }
        WsApi wsApi = builder.buildFromOsEnv();
        if (wsApi == null) {
            System.err.println("Set WSJS_BASE_URL to a valid URL, with WSJS_ORG_TOKEN and WSJS_USER_KEY");
            System.exit(1);
        }
        GetPoliciesResponse response = wsApi.call(new GetOrganizationPoliciesRequest());
        for (PolicyDto policy : response.getPolicies()) {
            System.out.println(policy.getId() + " " + policy.getName());
        }
    }
}
