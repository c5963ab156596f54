// Stand-in for the Facebook graph, for Pear on this machine: it issues access tokens for the
// accounts in users.json and answers /me, /me/friends and /{id}/picture for them.
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const users = JSON.parse(fs.readFileSync(path.join(__dirname, 'users.json'), 'utf8'));
const picture = fs.readFileSync(path.join(__dirname, 'picture.png'));
const tokens = new Map(); // access token -> user id
const port = Number(process.env.GRAPH_PORT || 1339);

function find(id) {
  return users.find((u) => u.id === id);
}

// The profile as the graph gives it, without the friend list of the data file.
function profile(user) {
  const { friends, ...fields } = user;
  return fields;
}

// Friendship goes both ways, whichever of the two lists it.
function friendsOf(user) {
  return users.filter((u) => u !== user && (user.friends.includes(u.id) || u.friends.includes(user.id)));
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean);
  if (parts[0] === 'oauth' && parts[1] === 'access_token') {
    const user = find(url.searchParams.get('account'));
    if (!user) return send(res, 404, { error: { message: 'Unknown account', code: 1 } });
    const token = crypto.randomBytes(16).toString('hex');
    tokens.set(token, user.id);
    return send(res, 200, { access_token: token });
  }
  if (parts.length === 2 && parts[1] === 'picture') {
    if (!find(parts[0])) return send(res, 404, { error: { message: 'Unknown user', code: 100 } });
    res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
    return res.end(picture);
  }
  if (parts[0] === 'me') {
    const me = find(tokens.get(url.searchParams.get('access_token')));
    if (!me) return send(res, 400, { error: { message: 'Invalid OAuth access token.', code: 190 } });
    if (parts.length === 1) return send(res, 200, profile(me));
    if (parts[1] === 'friends') return send(res, 200, { data: friendsOf(me).map(profile) });
  }
  send(res, 404, { error: { message: 'Unknown path', code: 803 } });
}).listen(port, '127.0.0.1');
