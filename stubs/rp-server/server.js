// Stand-in for the relying-party server that both SDKs call, a sign-in service that can't be had
// here. One https port serves POST /api/<endpoint> and socket.io; its answers are computed from what
// it is sent. Pending requests (token -> request) come from the JSON file given as first argument.
// Usage: node server.js REQUESTS.json SERVER.p12 PASSWORD [PORT]
const fs = require('fs');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const [requestsFile, pfxFile, passphrase, port = '3115'] = process.argv.slice(2);
const pending = JSON.parse(fs.readFileSync(requestsFile, 'utf8'));
const challenges = new Map(); // username -> the challenge issued last
const credentials = new Map(); // username -> Set of credential ids, base64url

const base64url = (text, from = 'utf8') => Buffer.from(text, from).toString('base64url');

function issue(username) {
    const challenge = crypto.randomBytes(32).toString('base64url');
    challenges.set(username, challenge);
    return challenge;
}

// True when the challenge sent back is the one issued to that user (each is used once), and the
// authenticator's clientDataJSON (base64) carries it, as base64url of its text.
function answered(username, challenge, clientDataJSON) {
    const issued = challenges.get(username);
    challenges.delete(username);
    try {
        const clientData = JSON.parse(Buffer.from(String(clientDataJSON), 'base64').toString('utf8'));
        return issued !== undefined && challenge === issued && clientData.challenge === base64url(issued);
    } catch (e) {
        return false;
    }
}

function register({ username, name }) {
    const user = { id: base64url(username), name: username, displayName: String(name) };
    return [200, { challenge: issue(username), rp: { name: 'Security' }, user }];
}

function login({ username }) {
    const ids = credentials.get(username);
    if (!ids || ids.size === 0)
        return [200, { errorCode: -1, errorMessage: `No credential is registered for ${username}` }];
    return [200, { challenge: issue(username), allowCredentials: [...ids].map((id) => ({ type: 'public-key', id })) }];
}

function verifyRegistration({ username, challenge, credential = {} }) {
    const verified = answered(username, challenge, credential.response?.clientDataJSON);
    if (verified) {
        if (!credentials.has(username)) credentials.set(username, new Set());
        credentials.get(username).add(base64url(credential.id, 'base64'));
    }
    return [200, { verified }];
}

function verifyLogin({ username, challenge, id, response = {} }) {
    const registered = credentials.get(username)?.has(base64url(String(id), 'base64')) === true;
    return [200, { verified: answered(username, challenge, response.clientDataJSON) && registered }];
}

const api = {
    verifyToken: ({ accessToken }) => (pending[accessToken] ? [200, pending[accessToken]] : [404, { error: 'Invalid or expired token' }]),
    registerOperator: register,
    registerUser: register,
    loginOperator: login,
    loginUser: login,
    'verify-registerOperator-attestation-android': verifyRegistration,
    'verify-registerUser-attestation-android': verifyRegistration,
    'verify-loginOperator-assertion-android': verifyLogin,
    'verify-loginUser-assertion-android': verifyLogin,
};

const server = https.createServer({ pfx: fs.readFileSync(pfxFile), passphrase }, (req, res) => {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
        const endpoint = api[req.url.replace(/^\/api\//, '')];
        let [status, answer] = [404, { error: `No such endpoint: ${req.url}` }];
        if (req.method === 'POST' && req.url.startsWith('/api/') && endpoint) {
            try {
                [status, answer] = endpoint(JSON.parse(body || '{}'));
            } catch (e) {
                [status, answer] = [400, { error: e.message }];
            }
        }
        console.log(`POST ${req.url} ${body} -> ${status} ${JSON.stringify(answer)}`);
        res.writeHead(status, { 'Content-Type': 'application/json' }).end(JSON.stringify(answer));
    });
});

new Server(server).on('connection', (socket) => {
    console.log(`connection ${socket.id}`);
    socket.on('join', (payload) => {
        console.log(`join ${JSON.stringify(payload)}`);
        socket.join(String(payload?.id));
    });
    for (const event of ['registration-response', 'login-response', 'decline-process']) {
        socket.on(event, (payload) => {
            const rooms = [...socket.rooms].filter((room) => room !== socket.id);
            console.log(`${event} to ${JSON.stringify(rooms)} ${JSON.stringify(payload)}`);
            for (const room of rooms) socket.to(room).emit(event, payload);
        });
    }
});

server.listen(Number(port), '127.0.0.1', () => console.log(`listening on https://127.0.0.1:${port}`));
