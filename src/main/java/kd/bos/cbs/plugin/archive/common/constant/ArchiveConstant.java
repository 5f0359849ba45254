/*
 * Collects the string keys that archive plugin code uses to address forms, toolbars, controls and
 * fields, along with schedule name prefixes and task identifiers. Because the type is an
 * interface, every field is implicitly public, static and final whether or not those modifiers are
 * written. Any class can therefore read the fields, or implement the interface to use them
 * unqualified. Keys are grouped by form, and a group usually starts with the form key, followed by
 * its controls and fields. The same literal often recurs in several groups; each constant stands
 * alone, so changing one value leaves the others untouched.
 */
package kd.bos.cbs.plugin.archive.common.constant;

/**
 * desc: archive constant
 */
public interface ArchiveConstant {
    /**
     * 插件包名
     */
    public static final String BOS_CBS_PLUGIN = "bos-cbs-plugin";
    /**
     * 归档配置表单表
     */
    static final String CONFIG_FORM = "bos_cbs_archi_config";
    /**
     * 归档配置表高级控件头
     */
    static final String CONFIG_FORM_ADVCONAP = "advconap";
    /**
     * 归档配置表工具栏
     */
    static final String CONFIG_LIST_TOOLBAR = "toolbarap";
    /**
     * The config form has two toolbar keys: "_toolbar_" here and "toolbarap" in
     * CONFIG_LIST_TOOLBAR just above. Code that compares against one key will never match the
     * other.
     */
    static final String CONFIG_FORM_TOOLBAR = "_toolbar_";
    /**
     * The same "tbmain" literal is repeated by PLAN_ARCHIVE_TB and ARCHI_DATABASE_TB_MAIN for
     * their own forms.
     */
    static final String CONFIG_FORM_TB_MAIN = "tbmain";
    /**
     * 归档配置表列表控件头
     */
    static final String CONFIG_BILL_LIST = "billlistap";
    /**
     * 归档配置表主表分录
     */
    static final String CONFIG_FORM_ENTRY = "entryentity";
    /**
     * 业务单据id
     */
    static final String CONFIG_ID = "id";
    /**
     * 归档配置表ID
     */
    static final String CONFIG_MASTER = "masterid";
    /**
     * 归档条件
     */
    static final String CONFIG_CONDITION = "condition";
    /**
     * 自定义条件描述
     */
    static final String CONFIG_CONDITION_DESC = "conditiondesc";
    /**
     * 归档单据集合
     */
    static final String CONFIG_BILL_SET = "billset";
    /**
     * 业务单据编码
     */
    static final String CONFIG_ENTITY_NUMBER = "entitynumber";
    /**
     * 编码
     */
    static final String CONFIG_NUMBER = "number";
    /**
     * 名称
     */
    static final String CONFIG_NAME = "name";
    /**
     * 同步基础资料
     */
    static final String CONFIG_SYNC_BD = "syncbasedata";
    /**
     * Group field of the config form; ARCHI_DATABASE_GROUP holds the same "group" literal for the
     * database form.
     */
    static final String CONFIG_GROUP = "group";
    /**
     * 归档库路由
     */
    static final String CONFIG_LIBRARY = "archiveroute";
    /**
     * 启用
     */
    static final String CONFIG_ENABLE = "enable";

    /**
     * 状态
     */
    static final String CONFIG_STATUS = "status";
    /**
     * 归档条件类型
     */
    static final String CONFIG_CONDITION_TYPE = "conditiontype";
    /**
     * 业务单据归档插件
     */
    static final String CONFIG_ARCHIVE_PLUGIN = "archiveplugin";
    /**
     * 任务类型
     */
    static final String CONFIG_MOVING_TYPE = "movingtype";

    /**
     * 过滤条件类型
     */
    static final String CONFIG_FILTER_TYPE = "filtertype";
    /**
     * Keys are matched as exact strings, and this one keeps its underscore, unlike run-together
     * keys such as "conditiontype" and "filtertype" around it.
     */
    static final String CONFIG_TARGET_TYPE = "target_type";
    /**
     * These audit field keys, modifier and modifytime, together with creator and createtime below,
     * recur with identical literals in the database, schema and group rule groups.
     */
    static final String CONFIG_MODIFIER = "modifier";
    static final String CONFIG_MODIFY_TIME = "modifytime";

    /**
     * The value is "remark" although the constant is named CONFIG_MARK, so search by the value
     * rather than the name when tracing where the field is used.
     */
    static final String CONFIG_MARK = "remark";

    static final String CONFIG_CREATOR = "creator";
    /**
     * create time
     */
    static final String CONFIG_CREATE_TIME = "createtime";
    /**
     * 基础资料编码
     */
    static final String CONFIG_ENTRY_BD_NUMBER = "bdnumber";
    /**
     * 基础资料名称
     */
    static final String CONFIG_ENTRY_BD_NAME = "bdname";
    /**
     * 分录-基础资料
     */
    static final String CONFIG_ENTRY_BD = "bd";
    /**
     * 分录-基础资料自定义
     */
    static final String CONFIG_ENTRY_BD_CUSTOM = "custom";
    /**
     * 分录-时间属性
     */
    static final String CONFIG_ENTRY_BD_TIME_ATTR = "timeattr";

    /**
     * Written in camel case, unlike the lower-case field keys around it; keep the exact casing
     * wherever the key is matched.
     */
    static final String CONFIG_ENTRY_ROW_INDEX = "rowIndex";
    /**
     * New按钮
     */
    static final String CONFIG_LIST_TB_NEW = "tblnew";
    /**
     * 左上按钮
     */
    static final String CONFIG_LIST_TREE_BTN_FLEX = "flexpanel_treebtn";

    /**
     * 归档条件表单
     */
    static final String CONDITION_FORM = "bos_cbs_archi_condition";
    /**
     * 归档条件ok按钮
     */
    static final String CONDITION_FORM_BTN_OK = "btn_ok";
    /**
     * Grid and flex panel keys scoped to CONDITION_FORM; they share no literal with the config
     * form keys above.
     */
    static final String CONDITION_FORM_GRID = "filtergridap";
    static final String CONDITION_FORM_FLEX_FILTER = "flexfilter";
    static final String CONDITION_FORM_FLEX_CUSTOM = "flexcustom";

    /**
     * 归档计划
     */
    static final String ARCHIVE_SCHEDULE_FORM = "bos_cbs_archi_schedule";
    /**
     * The schedule form reuses the config form's toolbar literals "toolbarap" and "_toolbar_" as
     * separate constants, so changing one form's key must not be mirrored blindly in the other.
     */
    static final String ARCHIVE_SCHEDULE_FORM_TOOL_BAR_AP = "toolbarap";
    static final String ARCHIVE_SCHEDULE_LIST_TOOL_BAR = "_toolbar_";
    /**
     * ARCHIVE_SCHEDULE_CONFIG below holds "config", the same literal as
     * ARCHIVE_SCHEMA_ENTRY_CONFIG in the schema entry.
     */
    static final String ARCHIVE_SCHEDULE_ID = "id";
    static final String ARCHIVE_SCHEDULE_NUMBER = "number";
    static final String ARCHIVE_SCHEDULE_CRON_EXPR = "cronexpr";
    static final String ARCHIVE_SCHEDULE_CONFIG = "config";
    static final String ARCHIVE_SCHEDULE_START_TIME = "starttime";
    static final String ARCHIVE_SCHEDULE_END_TIME = "endtime";
    /**
     * The entry key "entryentity" is shared by the config, schedule, schema and field forms.
     */
    static final String ARCHIVE_SCHEDULE_ENTRY = "entryentity";
    //主表id
    static final String ARCHIVE_SCHEDULE_MASTER_ID = "masterid";
    /**
     * 计划信息
     */
    static final String ARCHIVE_SCHEDULE_CYCLE_INFO = "cycleinfo";
    static final String ARCHIVE_SCHEDULE_DESC = "description";
    /**
     * Intelligent archive Parameter form Toolbar
     */
    static final String PARAMETER_FORM_TOOLBAR_AP = "toolbarap";
    /**
     * Intelligent archive enable
     */
    static final String PARAMETER_IS_ARCHIVE_ENABLE = "is_archive_enable";
    /**
     * 归档库路由方案
     */
    static final String PLAN_ARCHIVE_FORM = "bos_cbs_archi_plan";
    /**
     * The route, suffix and status literals of the plan form match those of the database form
     * further down: "archiveroute", "logicsuffix" and "status".
     */
    static final String PLAN_ARCHIVE_TB = "tbmain";
    static final String PLAN_ARCHIVE_ROUTE = "archiveroute";
    static final String PLAN_LOGIC_SUFFIX = "logicsuffix";
    static final String PLAN_STATUS = "status";

    /**
     * 单据归档表单
     */
    static final String ARCHIVE_ENTITY_FORM = "bos_cbs_archi_entity";
    /**
     * The base data form below uses the same "billlistap" key for its list control, as do the
     * config, schedule detail, cross info and table backup groups.
     */
    static final String ARCHIVE_ENTITY_LIST_TOOL_BAR = "_toolbar_";
    static final String ARCHIVE_ENTITY_LIST_BILL_LIST_AP = "billlistap";
    /**
     * 基础资料归档表单
     */
    static final String ARCHIVE_BASE_DATA_FORM = "bos_cbs_archi_basedata";
    static final String ARCHIVE_BASE_DATA_LIST_BILL_LIST_AP = "billlistap";
    /**
     * 单据集合form
     */
    static final String ARCHI_BILLSET = "bos_cbs_archi_billset";
    /**
     * 单据对象 form
     */
    static final String ARCHI_MAINENTITY = "bos_entityobject";
    /**
     * 单据添加form
     */
    static final String ARCHI_BILLADD = "bos_cbs_archi_billadd";


    /**
     * 确定按钮
     */
    static final String ARCHI_BILLSET_BTN_ENSURE = "btn_ensure";
    /**
     * 单据集合工具栏
     */
    static final String ARCHI_BILLSET_FORM_TOOLBARAP = "toolbarap";
    /**
     * 单据集合字段
     */
    static final String ARCHI_BILLSET_ENTITY_NUM = "entitynumber";
    /**
     * Field keys of the bill set form. The three is_ flags keep their underscores, and
     * ARCHI_BILLSET_ENTITY_NUM above holds "entitynumber".
     */
    static final String ARCHI_BILLSET_NUMBER = "number";
    static final String ARCHI_BILLSET_NAME = "name";
    static final String ARCHI_BILLSET_ISSTORE = "is_store";
    static final String ARCHI_BILLSET_ISCLEAN = "is_clean";
    static final String ARCHI_BILLSET_ISSYNC = "is_sync";
    static final String ARCHI_BILLSET_CREATE_TIME = "createtime";
    /**
     * Same "delete" literal as ARCHIVE_INDEX_BTN_DELETE and ARCHIVE_CASCADE_BTN_DELETE.
     */
    static final String ARCHI_BILLSET_DELETE = "delete";

    /**
     * 归档操作日志表单
     */
    static final String ARCHI_OPERATE_LOG = "bos_cbs_archi_billlog";
    /**
     * Field keys of the form named by ARCHI_OPERATE_LOG; only the number key overlaps with other
     * groups.
     */
    static final String ARCHI_OPERATE_USERNAME = "username";
    static final String ARCHI_OPERATE_NUMBER = "number";
    static final String ARCHI_OPERATE_OPNAME = "opname";
    static final String ARCHI_OPERATE_OPDESC = "opdesc";
    static final String ARCHI_OPERATE_OPDATE = "opdate";

    /**
     * 智能归档数据库表单
     */
    static final String ARCHI_DATABASE_FORM = "bos_cbs_archi_database";
    static final String ARCHI_DATABASE_TB_MAIN = "tbmain";
    static final String ARCHI_DATABASE_ID = "id";
    static final String ARCHI_DATABASE_NUMBER = "number";
    static final String ARCHI_DATABASE_NAME = "name";
    /**
     * The "database_type" key keeps its underscore, while ARCHI_DATABASE_DATABASE is the bare
     * "database"; they name two distinct fields.
     */
    static final String ARCHI_DATABASE_DATABASETYPE = "database_type";
    static final String ARCHI_DATABASE_DATABASE = "database";
    static final String ARCHI_DATABASE_GROUP = "group";
    static final String ARCHI_DATABASE_ARCHIVE_ROUTE = "archiveroute";
    static final String ARCHI_DATABASE_LOGIC_SUFFIX = "logicsuffix";
    static final String ARCHI_DATABASE_STATUS = "status";
    static final String ARCHI_DATABASE_ENABLE = "enable";
    static final String ARCHI_DATABASE_CREATOR = "creator";
    static final String ARCHI_DATABASE_CREATE_TIME = "createtime";
    static final String ARCHI_DATABASE_MODIFIER = "modifier";
    static final String ARCHI_DATABASE_MODIFY_TIME = "modifytime";
    /**
     * "masterid" is also the master key in the config, schedule, schema and group rule groups.
     */
    static final String ARCHI_DATABASE_MASTER = "masterid";

    /**
     * 归档周期设置表单
     */
    static final String ARCHIVE_CYCLE_FORM = "bos_cbs_archi_cycle";
    /**
     * "btn_ok" is the same literal as CONDITION_FORM_BTN_OK, while the field form's ok button uses
     * "btnok" without an underscore.
     */
    static final String ARCHIVE_CYCLE_BTN_CANCEL = "btn_cancel";
    static final String ARCHIVE_CYCLE_BTN_OK = "btn_ok";

    /**
     * 计划归档详情表单
     */
    static final String ARCHIVE_SCH_DETAIL_FORM = "bos_cbs_archi_sch_detail";
    static final String ARCHIVE_SCH_DETAIL_BILLAP = "billlistap";
    /**
     * 任务归档详情表单
     */
    static final String ARCHIVE_CROSS_INFO = "bos_cbs_archi_cross_info";
    /**
     * Several keys of the cross info form share literals with other groups; for example,
     * "archiveroute" also appears in the config, plan and database forms.
     */
    static final String ARCHIVE_CROSS_INFO_ID = "id";
    static final String ARCHIVE_CROSS_INFO_BILLAP = "billlistap";
    static final String ARCHIVE_CROSS_INFO_CLEAN_STATUS = "cleanstatus";
    static final String ARCHIVE_CROSS_INFO_TASK_ID = "taskid";
    static final String ARCHIVE_CROSS_INFO_ENTITY = "entitynumber";
    static final String ARCHIVE_CROSS_INFO_AR_ROUTE = "archiveroute";
    static final String ARCHIVE_CROSS_INFO_TASK_TYPE = "tasktype";
    /**
     * The value starts with "t_" rather than the "bos_" prefix carried by the form keys in this
     * interface.
     */
    static final String ARCHIVE_CROSS_INFO_MAIN_TABLE = "t_cbs_archi_cross_info";

    /**
     * 备份表集合表单
     */
    static final String ARCHIVE_TABLE_BAK = "bos_cbs_archi_tbbak";
    static final String ARCHIVE_TABLE_BAK_BILLAP = "billlistap";

    /**
     * 智能归档计划表单
     */
    static final String ARCHIVE_SCHEMA_FORM = "bos_cbs_archi_schema";
    /**
     * Field keys of the schema form.
     */
    static final String ARCHIVE_SCHEMA_NUMBER = "number";
    static final String ARCHIVE_SCHEMA_NAME = "name";
    static final String ARCHIVE_SCHEMA_EXECUTOR = "executor";
    static final String ARCHIVE_SCHEMA_EXEC_PLAN = "execplan";
    static final String ARCHIVE_SCHEMA_SCHEDULE_PLAN_ID = "scheduleplanid";
    static final String ARCHIVE_SCHEMA_ENDTIME = "endtime";
    static final String ARCHIVE_SCHEMA_MOVINGTYPE = "movingtype";
    /**
     * The entry toolbar key is "advcontoolbarap", while its add and delete items use the
     * "advconbar_" stem; the config form's advanced control key is "advconap".
     */
    static final String ARCHIVE_SCHEMA_ENTRYBUTTON = "advcontoolbarap";
    static final String ARCHIVE_SCHEMA_ENTRYADD = "advconbar_add";
    static final String ARCHIVE_SCHEMA_ENTRYDEL = "advconbar_delete";
    static final String ARCHIVE_SCHEMA_MODIFIER = "modifier";
    static final String ARCHIVE_SCHEMA_CREATETIME = "createtime";
    static final String ARCHIVE_SCHEMA_MODIFYTIME = "modifytime";
    static final String ARCHIVE_SCHEMA_MASTER = "masterid";
    static final String ARCHIVE_SCHEMA_ID = "id";
    static final String ARCHIVE_SCHEMA_STATUS = "status";
    static final String ARCHIVE_SCHEMA_CREATOR = "creator";
    static final String ARCHIVE_SCHEMA_ENABLE = "enable";
    /**
     * The entry key and its config and seq field keys; "seq" is declared nowhere else in this
     * interface.
     */
    static final String ARCHIVE_SCHEMA_ENTRY = "entryentity";
    static final String ARCHIVE_SCHEMA_ENTRY_CONFIG = "config";
    static final String ARCHIVE_SCHEMA_ENTRY_SEQ = "seq";

    /**
     * 分组规则
     */
    static final String ARCHIVE_GROUP_RULE = "bos_cbs_archi_group_rule";
    /**
     * The level and longnumber literals are also used by ARCHIVE_CASCADE_LEVEL and
     * ARCHIVE_CASCADE_LONG_NUMBER.
     */
    static final String ARCHIVE_GROUP_RULE_ID = "id";
    static final String ARCHIVE_GROUP_RULE_NUMBER = "number";
    static final String ARCHIVE_GROUP_RULE_NAME = "name";
    static final String ARCHIVE_GROUP_RULE_LEVEL = "level";
    static final String ARCHIVE_GROUP_RULE_LEAF = "isleaf";
    static final String ARCHIVE_GROUP_RULE_STATUS = "status";
    static final String ARCHIVE_GROUP_RULE_CREATOR = "creator";
    static final String ARCHIVE_GROUP_RULE_MODIFIER = "modifier";
    static final String ARCHIVE_GROUP_RULE_ENABLE = "enable";
    static final String ARCHIVE_GROUP_RULE_MASTER = "masterid";
    static final String ARCHIVE_GROUP_RULE_LONG_NUM = "longnumber";
    static final String ARCHIVE_GROUP_RULE_PRESET = "preset";

    /**
     * 归档还原表单
     */
    static final String ARCHIVE_REVERSE_FORM = "bos_cbs_archi_reverse";
    /**
     * 索引实体
     */
    static final String ARCHIVE_INDEX_ENTITY_NAME = "bos_cbs_archi_index";
    /**
     * 单据集合
     */
    static final String ARCHIVE_INDEX_BILL_SET = "billset";
    /**
     * 单据字段
     */
    static final String ARCHIVE_INDEX_ENTITY_NUMBER = "entitynumber";
    /**
     * 索引字段
     */
    static final String ARCHIVE_INDEX_INDICES_FIELDS = "indicesfields";
    /**
     * 删除按钮
     */
    static final String ARCHIVE_INDEX_BTN_DELETE = "delete";
    /**
     * newbar按钮
     */
    static final String ARCHIVE_INDEX_BTN_BARITEMAP = "baritemap";
    /**
     * 级联实体
     */
    static final String ARCHIVE_CASCADE_ENTITY_NAME = "bos_cbs_archi_cascade";
    /**
     * 单据集合
     */
    static final String ARCHIVE_CASCADE_BILL_SET = "billset";
    /**
     * 实体编码
     */
    static final String ARCHIVE_CASCADE_ENTITY_NUMBER = "entitynumber";
    /**
     * 父级标识，tree类型
     */
    static final String ARCHIVE_CASCADE_PARENT = "parent";
    /**
     * 父级单据编号
     */
    static final String ARCHIVE_CASCADE_PARENT_NUMBER = "parentnumber";
    /**
     * 关联业务字段
     */
    static final String ARCHIVE_CASCADE_JOIN_FIELD = "joinfield";
    /**
     * 删除按钮
     */
    static final String ARCHIVE_CASCADE_BTN_DELETE = "delete";
    /**
     * new按钮
     */
    static final String ARCHIVE_CASCADE_BTN_NEW = "new";
    /**
     * 工具栏
     */
    static final String ARCHIVE_CASCADE_TOOLBAR = "toolbarap";
    /**
     * number字段
     */
    static final String ARCHIVE_CASCADE_NUMBER = "number";
    /**
     * name字段
     */
    static final String ARCHIVE_CASCADE_NAME = "name";
    /**
     * 树节点层级
     */
    static final String ARCHIVE_CASCADE_LEVEL = "level";
    /**
     * 当前节点ID
     */
    static final String ARCHIVE_CASCADE_CURRENT_NODE_ID = "currentNodeId";
    /**
     * 树叶长编码
     */
    static final String ARCHIVE_CASCADE_LONG_NUMBER = "longnumber";
    /**
     * 动态字段表单
     */
    static final String ARCHIVE_FIELD_ENTITY_NAME = "bos_cbs_archi_fields";
    /**
     * ARCHIVE_FIELD_SELECTED_FIELDS holds "fields", which differs from
     * ARCHIVE_INDEX_INDICES_FIELDS, "indicesfields".
     */
    static final String ARCHIVE_FIELD_ENTRY_ENTITY = "entryentity";
    static final String ARCHIVE_FIELD_ENTITY_NUMBER = "entitynumber";
    static final String ARCHIVE_FIELD_BTN_OK = "btnok";
    static final String ARCHIVE_FIELD_SELECTED_FIELDS = "fields";
    /**
     * "is_only_date" has underscores while "ismulti" has none; copy each key exactly.
     */
    static final String ARCHIVE_FIELD_IS_ONLY_DATE = "is_only_date";
    static final String ARCHIVE_FIELD_CHOOSE = "fieldchoose";
    static final String ARCHIVE_FIELD_NUMBER = "fieldnumber";
    static final String ARCHIVE_FIELD_NAME = "fieldname";
    static final String ARCHIVE_FIELD_IS_MULTI = "ismulti";

    /**
     * Holds the plain "number" literal shared with many number constants above.
     */
    static final String DYNAMIC_USER_NUMBER = "number";

    /**
     * Unlike the archive form keys, this form key carries no bos_cbs_archi_ prefix, just as
     * ARCHI_MAINENTITY above does not.
     */
    static final String SCH_SCHEDULE_FORM = "sch_schedule";
    /**
     * ARCHI_SCH_SCH ("bos_cbs_archi_sch") and ARCHIVE_SCHEDULE_FORM ("bos_cbs_archi_schedule") are
     * different keys. Among the constants that follow, "ARCHIVE_SCH_" is not a prefix of
     * "ARCHIVE_SCHAPI_": its twelfth character is an underscore where the other has A, so a
     * startsWith test on SCH_ARCHIVE_PREFIX never matches names built from SCH_ARCHIVE_API_PREFIX.
     * SCH_TASK_CLASS_NAME is a plain string, so the compiler will not flag it if that class is
     * moved or renamed.
     */
    static final String ARCHI_SCH_SCH = "bos_cbs_archi_sch";
    /**
     * 计划ID
     */
    static final String SCH_SCHEDULE_ID = "id";
    /**
     * 智能归档前缀
     */
    static final String SCH_ARCHIVE_PREFIX = "ARCHIVE_SCH_";
    /**
     * 清理前缀
     */
    static final String SCH_ARCHIVE_CLEAN_PREFIX = "ARCHIVE_CLN_";
    /**
     * 同步前缀
     */
    static final String SCH_ARCHIVE_SYNC_PREFIX = "ARCHIVE_SYN_";
    /**
     * api智能归档前缀
     */
    static final String SCH_ARCHIVE_API_PREFIX = "ARCHIVE_SCHAPI_";
    /**
     * 任务类名
     */
    static final String SCH_TASK_CLASS_NAME = "kd.bos.cbs.plugin.archive.task.ArchiveTask";
    /**
     * 任务ID
     */
    static final String SCH_TASK_DEFINE_ID = "2145XJVI2N49";
    /**
     * 智能清理表单
     */
    static final String ARCHIVE_CLEAN_FORM = "bos_cbs_archi_clean";
    /**
     * 智能同步表单
     */
    static final String ARCHIVE_SYNC_FORM = "bos_cbs_archi_sync";
    /**
     * 智能清理计划表单
     */
    static final String ARCHIVE_CLEAN_SCHEDULE_FORM = "bos_cbs_archi_schema_clr";

    /**
     * The status key here is "taskstatus", distinct from the "status" keys of the other forms.
     */
    static final String ARCHIVE_TASK_FORM = "bos_cbs_archi_task";

    static final String ARCHIVE_TASK_ID = "id";

    /**
     * The task links to its config through "configid", not through the "config" key used in the
     * schedule and schema groups.
     */
    static final String ARCHIVE_TASK_CONFIG_ID = "configid";

    static final String ARCHIVE_TASK_STATUS = "taskstatus";

    /**
     * The same "entitynumber" literal is used by the config, bill set, cross info, index, cascade
     * and field groups.
     */
    static final String ARCHIVE_TASK_ENTITY_NUMBER = "entitynumber";
}
