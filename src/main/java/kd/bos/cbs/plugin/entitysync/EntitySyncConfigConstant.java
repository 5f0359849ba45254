package kd.bos.cbs.plugin.entitysync;

/**
 * 实体同步配置常量类
 * 
 */
public class EntitySyncConfigConstant {

    /**
     * 实体同步配置表
     */
    public static final String ENTITYSYNC = "cbs_entitysync_config";

    /**
     * 目标路由
     */
    public static final String TARGETROUTE_FIELD = "targetroute";

    /**
     * 实体
     */
    public static final String ENTITYNUMBER_FIELD = "entitynumber";

    /**
     * 实体 ID
     */
    public static final String ENTITYNUMBERID_FIELD = "entitynumber_id";

    /**
     * 实体下的表类型
     */
    public static final String TABLETYPE_FIELD = "tabletype";

    /**
     * 选择性同步失败
     */
    public static final String IGNOREFAIL_FIELD = "ignorefail";

    /**
     * 数据源
     */
    public static final String DATASOURCE_FIELD = "datasource";

    /**
     * 被同步的表分录
     */
    public static final String TABLEENTRY_FIELD = "tableentry";

    /**
     * 被同步的表
     */
    public static final String TABLEENTRY_TABLE_FIELD = "table";

    /**
     * 被同步的表的同步任务 ID
     */
    public static final String TABLEENTRY_TASKID_FIELD = "taskid";

    /**
     * 被同步的表同步顺序
     */
    public static final String TABLEENTRY_SEQ_FIELD = "seq";

    /**
     * 被同步的表的同步状态
     */
    public static final String TABLEENTRY_TABLESYNCSTATUS_FIELD = "tablesyncstatus";

    /**
     * 源路由
     */
    public static final String SOURCEROUTE_FIELD = "sourceroute";

    /**
     * 同步状态
     */
    public static final String SYNCSTATUS_FIELD = "syncstatus";

    /**
     * 重试次数
     */
    public static final String RETRYCOUNT_FIELD = "retrycount";

    /**
     * 目标数据源类型
     */
    public static final String TARGETTYPE_FIELD = "targettype";

    /**
     * 是否启用
     */
    public static final String ENABLE_FIELD = "enable";

    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";

    /**
     * 修改时间
     */
    public static final String UPDATETIME = "updatetime";

    /**
     * 表类型：全部
     */
    public static final String TABLE_TYPE_ALL = "all";

    /**
     * 表类型：主表
     */
    public static final String TABLE_TYPE_MAIN = "main";

    /**
     * 查询配置表前缀SQL
     */
    public static final String QUERY_SQL_PREFIX =
        "select fid,fentitynumber,fsyncstatus,fenable,fretrycount from t_cbs_entitysyncconfig where ";

    /**
     * 实体编号为空
     */
    public static final int ENTITY_EMPTY = 600;

    /**
     * 目标数据源为空
     */
    public static final int TARGETROUTE_EMPTY = 601;

    /**
     * 目标数据源不存在
     */
    public static final int TARGETROUTE_NOTEXISTS = 602;

    /**
     * 实体已存在
     */
    public static final int ENTITY_EXISTS = 603;

    /**
     * 同步源数据源和同步路由相同
     */
    public static final int SOURCEROUTE_TARGETROUTE_SAME = 604;

    /**
     * 不支持的操作
     */
    public static final int NOT_SUPPORT = 605;

    /**
     * 不支持的路由
     */
    public static final int ROUTE_NOT_SUPPORT = 606;

    /**
     * 无需要同步的数据
     */
    public static final int DATA_EMPTY = 607;

    /**
     * 页码为空
     */
    public static final int PAGE_NO_EMPTY = 608;

    /**
     * 每页显示条数为空
     */
    public static final int PAGE_SIZE_EMPTY = 609;

    /**
     * 表或分录为空
     */
    public static final int TABLE_EMPTY = 610;

    /**
     * 源数据源为空
     */
    public static final int SOURCEROUTE_EMPTY = 611;

    /**
     * 源数据源不存在
     */
    public static final int SOURCEROUTE_NOTEXISTS = 612;

    /**
     * 表或分录不存在
     */
    public static final int TABLE_NOTEXISTS = 613;

    /**
     * 表或分录已存在
     */
    public static final int TABLE_EXISTS = 614;

    /**
     * 重复的同步任务
     */
    public static final int DUPLICATE_RECORD = 615;
}
