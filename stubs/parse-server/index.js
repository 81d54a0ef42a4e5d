// Stand-in for the app's Parse server, which can't be had here: the npm package parse-server on
// this machine's PostgreSQL, with uploaded files kept on local disk. `./start` runs it.
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const serverURL = 'http://127.0.0.1:1337/parse';

async function main() {
  const server = new ParseServer({
    // The values the app sends.
    appId: 'YOUR_PARSE_APPLICATION_ID',
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    masterKey: 'stand-in-master-key',
    databaseURI: 'postgres://parse:parse@127.0.0.1:5432/parse',
    filesAdapter: new FSFilesAdapter(),
    allowClientClassCreation: true,
    // Users are readable by everyone, as the app shows other users' nicknames and avatars.
    enforcePrivateUsers: false,
    appName: 'trips',
    serverURL,
    publicServerURL: serverURL,
    emailAdapter: require('./mail'),
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1');
}

main();
