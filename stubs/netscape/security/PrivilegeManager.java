package netscape.security;

/** Stand-in for Netscape VM's privilege manager: grants each privilege asked for and says so. */
public class PrivilegeManager
{
    public static void enablePrivilege(String privilege)
    {
        System.out.println("PrivilegeManager: granted " + privilege);
    }
}
