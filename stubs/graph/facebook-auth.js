// Stand-in for Parse Server's Facebook auth check: the graph stand-in tells whose token it is.
module.exports = {
  validateAppId() {
    return Promise.resolve();
  },
  async validateAuthData(authData) {
    const token = encodeURIComponent(authData.access_token || '');
    const res = await fetch(`${process.env.GRAPH_URL}me?access_token=${token}`);
    const me = res.ok ? await res.json() : {};
    if (!authData.id || me.id !== authData.id) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
    }
  },
};
