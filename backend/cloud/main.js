// The Postgres adapter has no "array contains" for equality: {arrayField: scalar} on _User
// becomes {arrayField: {$all: [scalar]}}, so the client's whereEqualTo on WishlistFBIDs works.
Parse.Cloud.beforeFind(Parse.User, (req) => {
  const where = req.query._where;
  if (where && typeof where.WishlistFBIDs === 'string') {
    where.WishlistFBIDs = { $all: [where.WishlistFBIDs] };
  }
});
