// Stand-in for the licence service: it always refuses, so no name and code ever validate.
public class EsellerateWrapper {
    public static boolean validRegistration(String name, String code) { return false; }
}
