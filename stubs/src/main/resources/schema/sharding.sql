-- Stand-in for the host platform's own sharding tables.
-- t_xdb_shard_split_task: the split tasks the task engine cuts a sharding task into (ftaskid the
-- bos_cbs_shard_task id, fstatus a task status key).
create table if not exists t_xdb_shard_split_task (fid bigint auto_increment primary key, ftaskid bigint, fstatus varchar(10));
