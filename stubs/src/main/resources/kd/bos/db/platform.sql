-- Stand-in platform's own tables: metadata and permissions. The example and the tests fill them.
create table t_meta_app (id varchar(64) primary key, number varchar(64) not null, cloud varchar(64) not null);
create table t_meta_entity (number varchar(64) primary key, app varchar(64) not null);
create table t_perm_entity (user_id bigint not null, entity varchar(64) not null);
create table t_perm_field (user_id bigint not null, app_id varchar(64) not null, entity varchar(64) not null,
    field varchar(64) not null);
create table t_perm_datafilter (user_id bigint not null, app_id varchar(64) not null, entity varchar(64) not null,
    property varchar(64) not null, cp varchar(16) not null, value_json varchar(4000));
