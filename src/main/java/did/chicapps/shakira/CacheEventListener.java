package did.chicapps.shakira;

/**
 * Marks the cache's event side. AudioCacheService implements it, and nothing calls through it, so
 * it declares no members.
 */
public interface CacheEventListener
{
}
