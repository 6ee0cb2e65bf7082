// Part of the forum site replacement (see ForumServer).
package forumserver;

final class SitePlugins implements ForumServer.Handler {
    @Override
    public boolean handle(Call c, Store store) throws Exception {
        return false;
    }
}
