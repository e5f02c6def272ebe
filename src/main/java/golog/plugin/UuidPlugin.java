/*
 * Supplies the identifier of a new task from a pluggable source held in a volatile static field,
 * falling back to a random UUID without dashes.
 */
package golog.plugin;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务唯一标识插件。
 */
public interface UuidPlugin {

    /**
     * @return 新任务的唯一标识。
     */
    String getUuid();

    /**
     * 插件入口。
     */
    class Helper {

        /** 唯一标识插件，未设置时使用随机UUID */
        public static volatile UuidPlugin PLUGIN;

        /**
         * @return 插件给出的唯一标识；无插件或其返回空白时为去掉横线的随机UUID。
         */
        public static String getUuid() {
            // The field is read once, so the null check and the call use the same plugin even if
            // another thread replaces it.
            UuidPlugin plugin = PLUGIN;
            String uuid = plugin != null ? plugin.getUuid() : null;
            return StringUtils.isNotBlank(uuid) ? uuid : UUID.randomUUID().toString().replace("-", "");
        }
    }
}
