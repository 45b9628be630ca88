-- The entity that GaiParamConfigService reads: named parameters, the newest record (highest id) of
-- a name wins, its value_tag when non-empty, else its value. desc is a reserved word, so it is
-- quoted, in upper case as the database keeps unquoted names.
create table gai_n2a_param_config (
    id bigint primary key,
    name varchar(200) not null,
    type varchar(50),
    "DESC" varchar(500),
    value varchar(2000),
    value_tag varchar(2000),
    creator bigint
);
