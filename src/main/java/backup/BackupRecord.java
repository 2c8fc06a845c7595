/*
 * Base for backup records: subclasses turn themselves into a BackupsEntry, and toString serializes
 * the record to JSON through JsonUtil.
 */
package backup;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.appcore.backup.BackupsEntry;

import java.io.Serializable;
import java.util.UUID;

import json.JsonUtil;

/**
 * Class BackupRecord
 * <p>
 * 备份记录
 */
public abstract class BackupRecord implements Serializable {

    /**
     * Returns a new random UUID on every call and is excluded from JSON in both directions.
     */
    @JSONField(deserialize = false, serialize = false)
    public String getUniqueKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * 把备份记录转换成备份数据
     */
    public abstract BackupsEntry convert2BackupData();

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this);
    }
}
