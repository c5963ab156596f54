// Pear's backend: the real Parse Server on the PostgreSQL cluster that services.sh starts.
const path = require('path');
const { ParseServer } = require('parse-server');

const graphUrl = process.env.GRAPH_URL || 'http://127.0.0.1:1339/';
process.env.GRAPH_URL = graphUrl;

ParseServer.startApp({
  appId: 'pear',
  clientKey: 'pear-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'pear-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:55432/pear',
  serverURL: 'http://127.0.0.1:1337/parse',
  port: 1337,
  mountPath: '/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  // What a client of the Parse.com era expects.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  auth: { facebook: { module: path.join(__dirname, '..', 'stubs', 'graph', 'facebook-auth.js') } },
});
