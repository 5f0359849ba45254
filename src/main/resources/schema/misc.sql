-- Tables of quick search, read/write split and shard statistics.
-- t_ft_qs_dts: links a quick-search config (fsearchid) to the data-sync config made for it (fdtsid).
create table if not exists t_ft_qs_dts (fid bigint primary key, fsearchid bigint, fdtsid bigint);
-- t_rw_split_config: the read/write split config rows (route sys): the pending mark, the released one,
-- and whether the row is preset (preset rows are never deleted).
create table if not exists t_rw_split_config (fid bigint primary key, fbillno varchar(100), fscenes varchar(20),
    fcurrent_config varchar(20), frelease_config varchar(20), fpreset char(1) default '0');
-- t_cbs_shard_metric: metrics taken of sharded bills; type '0' rows keep a call stack.
create table if not exists t_cbs_shard_metric (fid bigint auto_increment primary key, fbillnumber varchar(100),
    fstack clob, fmetricstype char(1), fcreatetime timestamp);
