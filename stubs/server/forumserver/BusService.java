// Part of the forum site replacement (see ForumServer).
package forumserver;

final class BusService implements ForumServer.Handler {
    @Override
    public boolean handle(Call c, Store store) throws Exception {
        return false;
    }
}
