/*
 * Holds every remote address and local storage path the launcher uses, built by concatenation from
 * two roots: BASE_URL for remote resources and STORAGE_ROOT for files on external storage.
 * isStorageAvailable creates that root on demand, so callers should check it before writing to any
 * derived path.
 */
package com.zalrolio.launcher.api;

import java.io.File;

/**
 * Точки всех API. Все URL — в одном месте.
 * STORAGE_ROOT — корень.
 */
public class Api {

    private static final String DATA_TEST_URL = "https://launcher.example/data";
    /**
     * Changing DATA_TEST_URL repoints every remote constant built from BASE_URL.
     */
    private static final String BASE_URL = DATA_TEST_URL;

    // ——— Список серверов ———
    public static final String SERVERS_JSON = BASE_URL + "/servers.json";

    // ——— Автообновление ланчера ———
    public static final String LAUNCHER_UPDATE_URL = BASE_URL + "/launcher_update.json";

    // ——— Хранение ———
    public static final String STORAGE_ROOT = "/storage/emulated/0/Android/data/com.zalrolio.online/files";
    /**
     * Trailing slashes let callers append file names directly.
     */
    public static final String GAME_INSTALL_PATH = STORAGE_ROOT + "/downloand/";
    public static final String GAME_TEXDB_PATH = STORAGE_ROOT + "/texdb/";
    public static final String GAME_CACHE_PATH = STORAGE_ROOT + "/";
    public static final String VERSION_FILE = STORAGE_ROOT + "/version.txt";   // версия установленного клиента
    public static final String FTEAM_FILE = STORAGE_ROOT + "/fteam.txt";

    public static final String GAME_CACHE_ZIP = BASE_URL + "/cache.zip";
    // ——— Обновления игры ———
    public static final String UPDATE_JSON = BASE_URL + "/update.json";

    public static final String GAME_UPDATE_ZIP = BASE_URL + "/update.zip";

    // ——— Соцсети ———
    public static final String DISCORD_URL = "https://discord.gg/exampleinvite";
    public static final String TELEGRAM_URL = "https://t.me/example_channel";
    public static final String VK_URL = "https://vk.com/example_group";
    public static final String INSTAGRAM_URL = "https://www.instagram.com/example.account";
    public static final String YOUTUBE_URL = "https://www.youtube.com/@examplechannel";

    // ——— Блокировка клиентов ———
    public static final String CLIENT_LOCK_URL = "https://launcher.example/data/client.json";

    /** Ссылка на архив обновления игры; переданная версия не учитывается. */
    public static String getUpdateUrl(String version) {
        // Same archive for any argument, null included.
        return GAME_UPDATE_ZIP;
    }

    public static boolean isStorageAvailable() {
        File root = new File(STORAGE_ROOT + "/");
        if (!root.exists()) {
            // False when the directory cannot be created.
            if (!root.mkdirs()) {
                return false;
            }
        }
        // isDirectory rejects a plain file already occupying the root path, which exists() alone
        // would accept.
        return root.isDirectory() && root.canWrite();
    }
}
