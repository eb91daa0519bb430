// Example: plays the sign-in service's part towards a native application's NativeCAppImpl
// (whose natives come from libCSSCWrapper, configured by CSS_CONFIG_URL). Run from the project:
//   java -cp target/classes examples/css/ServiceSide.java [old identity] [new identity]
public class ServiceSide
{
	public static void main(String[] args) throws Exception
	{
		NativeCAppImpl app = new NativeCAppImpl();
		System.out.println("Config file: " + app.getConfigFile());
		app.log("The service took the application's config file");
		System.out.println("Identities: " + String.join(", ", app.getUserIdentities()));
		// The identity is reassigned only with exactly two arguments (old, then new). The list is
		// printed again to show the change.
		if (args.length == 2)
		{
			app.reAssignIdentity(args[0], args[1]);
			System.out.println("Identities: " + String.join(", ", app.getUserIdentities()));
		}
	}
}
