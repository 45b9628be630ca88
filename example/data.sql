-- Example data: an order entity with its metadata, and user 1001's grant on it: the field cost
-- is denied, and the data filter lets the user see the east and north regions only.
create table demo_order (id int primary key, region varchar(20), customer varchar(40),
    amount decimal(10, 2), cost decimal(10, 2));
insert into demo_order values (1, 'east', 'Acme', 120.00, 80.00), (2, 'east', 'Birch', 75.50, 40.00),
    (3, 'north', 'Acme', 200.00, 150.00), (4, 'west', 'Cedar', 310.00, 200.00);
create table demo_region (code varchar(20) primary key, manager varchar(40));
insert into demo_region values ('east', 'Lin'), ('north', 'Zhao'), ('west', 'Wu');

insert into t_meta_app values ('app01', 'demo', 'cloud01');
insert into t_meta_entity values ('demo_order', 'demo'), ('demo_region', 'demo');
insert into t_perm_entity values (1001, 'demo_order'), (1001, 'demo_region');
insert into t_perm_field values (1001, 'app01', 'demo_order', 'cost');
insert into t_perm_datafilter values (1001, 'app01', 'demo_order', 'region', 'in', '["east", "north"]');
