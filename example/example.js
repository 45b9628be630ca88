// Runs as user 1001 (see data.sql): an ORM query through a join, a group-by and forEach, a
// repeated CachedORM query in one trace, and one refused query.
var orders = ORM.create().query('select id, region, customer, amount from demo_order where amount > ?', [50]);
var regions = ORM.create().query('select code, manager from demo_region', []);
orders.innerJoin(regions).on('region', 'code').select(['id', 'customer', 'amount'], ['manager']).finish()
    .orderBy('id').forEach(function (row) {
        print(row.getInt('id') + ' ' + row.getString('customer') + ' ' + row.getBigDecimal('amount')
            + ' (manager ' + row.getString('manager') + ')');
    });

var totals = ORM.create().query('select region, amount from demo_order', [])
    .groupBy(['region']).sum('amount').count('orders').finish().orderBy('region');
totals.toList().forEach(function (row) { print(row); });

var cached = CachedORM.create('example-trace');
var sql = 'select id, customer from demo_order where region = ?';
print('first read: ' + cached.query(sql, ['east']).count('id', false) + ' rows');
print('cached read: ' + cached.query(sql, ['east']).count('id', false) + ' rows');
cached.clearAllCache();

try {
    ORM.create().query('select id, cost from demo_order', []);
} catch (e) {
    print('refused: ' + e.message);
}
