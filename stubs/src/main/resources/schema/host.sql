-- Stand-in for the host platform's own tables.
-- t_host_request: what the project asked of a host engine that is not rebuilt (sync, archive,
-- sharding, scheduling, restarts), one row a request, written by the stand-in.
create table if not exists t_host_request (fid bigint auto_increment primary key, fservice varchar(100), faction varchar(100), fdata clob);
create table if not exists t_meta_objecttyperef (fobjecttypeid varchar(100), frefobjecttypeid varchar(100));
