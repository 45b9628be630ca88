-- Data for the tests: entities, their metadata, and the users' grants.
create table t_sale (id int primary key, region varchar(20), customer varchar(40), amount decimal(10, 2),
    cost decimal(10, 2));
insert into t_sale values (1, 'east', 'Acme', 100.00, 60.00), (2, 'west', 'Birch', 200.00, 90.00),
    (3, 'north', 'Acme', 300.00, 120.00);
create table t_other (id int);
create table t_secret (id int);
create table host_item (id int);
insert into host_item values (1), (2), (3);
create table algo_item (id int, grp varchar(10), name varchar(20), qty int, price decimal(10, 2), active boolean,
    made date, made_at timestamp);
insert into algo_item values (1, 'a', 'bolt', 5, 1.50, true, '2026-01-02', '2026-01-02 03:04:05'),
    (2, 'a', 'nut', 1, 0.50, false, null, null), (3, 'b', 'gear', 2, 7.00, true, null, null);
create table algo_tag (item_id int, tag varchar(10));
insert into algo_tag values (1, 'x'), (1, 'y'), (2, 'z'), (9, 'w');

insert into t_meta_app values ('app_t', 'test', 'cloud_t');
insert into t_meta_entity values ('t_sale', 'test'), ('t_other', 'test'), ('host_item', 'test'),
    ('algo_item', 'test');
insert into t_perm_entity values (2001, 't_sale'), (2002, 't_sale'), (3001, 'host_item'), (4001, 'algo_item');
insert into t_perm_field values (2001, 'app_t', 't_sale', 'cost');
insert into t_perm_datafilter values (2001, 'app_t', 't_sale', 'region', 'in', '["east", "north"]');
insert into t_perm_datafilter values (2002, 'app_t', 't_sale', 'region', 'in', '[]');
