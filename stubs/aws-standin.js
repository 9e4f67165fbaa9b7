// Stand-in for AWS, for the tests and the example: it never talks to AWS. It serves on loopback only:
// DynamoDB (dynalite, in memory), S3 (s3rver, in a temp folder), and a small server of our own for
// SSM Parameter Store and Secrets Manager (AWS JSON 1.1), keeping their state in memory.
// Ports: STANDIN_DYNAMODB_PORT (4567), STANDIN_S3_PORT (4568), STANDIN_SSM_PORT (4583),
// STANDIN_SECRETSMANAGER_PORT (4584). Credentials: access key "standin", secret "standin"; region us-east-1.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const dynalite = require('dynalite');
const S3rver = require('s3rver');
const { DUMMY_ACCOUNT } = require('s3rver/lib/models/account');

const HOST = '127.0.0.1';
const port = (name, dflt) => Number(process.env[`STANDIN_${name}_PORT`] || dflt);
const REGION = 'us-east-1';
const ACCOUNT = '123456789012';

class AwsError extends Error {
  constructor(type, message) { super(message); this.type = type; }
}

// SSM Parameter Store: only the operations the templates call.
const parameters = new Map();
const now = () => Date.now() / 1000;
const ssm = {
  PutParameter(req) {
    const old = parameters.get(req.Name);
    if (old && !req.Overwrite) throw new AwsError('ParameterAlreadyExists', 'The parameter already exists.');
    if (old && req.Tags) throw new AwsError('ValidationException', 'Tags and overwrite can\'t be used together.');
    const version = old ? old.Version + 1 : 1;
    parameters.set(req.Name, {
      Name: req.Name, Type: req.Type || (old && old.Type) || 'String', Value: req.Value, Version: version,
      DataType: req.DataType || 'text', LastModifiedDate: now(), Tags: old ? old.Tags : (req.Tags || []),
      ARN: `arn:aws:ssm:${REGION}:${ACCOUNT}:parameter/${req.Name.replace(/^\//, '')}`,
    });
    return { Version: version, Tier: 'Standard' };
  },
  GetParameter(req) {
    const p = parameters.get(req.Name);
    if (!p) throw new AwsError('ParameterNotFound', `Parameter ${req.Name} not found.`);
    const { Tags, ...parameter } = p;
    return { Parameter: parameter };
  },
  DeleteParameter(req) {
    if (!parameters.delete(req.Name)) throw new AwsError('ParameterNotFound', `Parameter ${req.Name} not found.`);
    return {};
  },
};

// Secrets Manager: only the operations the templates call. Secrets are found by name or ARN.
const secrets = new Map();
const findSecret = (id) => secrets.get(id) || [...secrets.values()].find((s) => s.ARN === id);
const addVersion = (secret, req) => {
  const versionId = req.ClientRequestToken || crypto.randomUUID();
  for (const v of secret.versions.values()) v.stages = v.stages.includes('AWSCURRENT') ? ['AWSPREVIOUS'] : [];
  secret.versions.set(versionId, {
    SecretString: req.SecretString, SecretBinary: req.SecretBinary, stages: ['AWSCURRENT'], CreatedDate: now(),
  });
  return { ARN: secret.ARN, Name: secret.Name, VersionId: versionId };
};
const secretsmanager = {
  CreateSecret(req) {
    if (secrets.has(req.Name)) throw new AwsError('ResourceExistsException', `The secret ${req.Name} already exists.`);
    const suffix = crypto.randomBytes(3).toString('hex');
    const secret = { Name: req.Name, ARN: `arn:aws:secretsmanager:${REGION}:${ACCOUNT}:secret:${req.Name}-${suffix}`, versions: new Map() };
    secrets.set(req.Name, secret);
    return addVersion(secret, req);
  },
  PutSecretValue(req) {
    const secret = findSecret(req.SecretId);
    if (!secret) throw new AwsError('ResourceNotFoundException', 'Secrets Manager can\'t find the specified secret.');
    return addVersion(secret, req);
  },
  GetSecretValue(req) {
    const secret = findSecret(req.SecretId);
    const entry = secret && [...secret.versions.entries()].find(([id, v]) => req.VersionId
      ? id === req.VersionId : v.stages.includes(req.VersionStage || 'AWSCURRENT'));
    if (!entry) throw new AwsError('ResourceNotFoundException', 'Secrets Manager can\'t find the specified secret value.');
    const [versionId, v] = entry;
    return {
      ARN: secret.ARN, Name: secret.Name, VersionId: versionId, SecretString: v.SecretString,
      SecretBinary: v.SecretBinary, VersionStages: v.stages, CreatedDate: v.CreatedDate,
    };
  },
  DeleteSecret(req) {
    const secret = findSecret(req.SecretId);
    if (!secret) throw new AwsError('ResourceNotFoundException', 'Secrets Manager can\'t find the specified secret.');
    secrets.delete(secret.Name);
    return { ARN: secret.ARN, Name: secret.Name, DeletionDate: now() };
  },
};

// AWS JSON 1.1: POST with X-Amz-Target "<prefix>.<Operation>" and a JSON body.
function jsonServer(prefix, operations) {
  return http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const reply = (status, body) => {
        res.writeHead(status, { 'Content-Type': 'application/x-amz-json-1.1', 'x-amzn-RequestId': crypto.randomUUID() });
        res.end(JSON.stringify(body));
      };
      const [target, op] = String(req.headers['x-amz-target'] || '').split('.');
      try {
        if (req.method !== 'POST' || target !== prefix || !Object.hasOwn(operations, op)) {
          throw new AwsError('UnknownOperationException', `Unknown operation ${req.headers['x-amz-target']}`);
        }
        reply(200, operations[op](JSON.parse(Buffer.concat(chunks).toString() || '{}')));
      } catch (e) {
        if (!(e instanceof AwsError)) console.error(e);
        reply(e instanceof AwsError ? 400 : 500, { __type: e.type || 'InternalFailure', message: e.message });
      }
    });
  });
}

async function main() {
  const listen = (server, p) => new Promise((resolve, reject) => server.once('error', reject).listen(p, HOST, resolve));
  const servers = [
    dynalite({ createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 }),
    jsonServer('AmazonSSM', ssm),
    jsonServer('secretsmanager', secretsmanager),
  ];
  await listen(servers[0], port('DYNAMODB', 4567));
  await listen(servers[1], port('SSM', 4583));
  await listen(servers[2], port('SECRETSMANAGER', 4584));
  DUMMY_ACCOUNT.createKeyPair('standin', 'standin');
  const directory = fs.mkdtempSync(path.join(os.tmpdir(), 'aws-standin-s3-'));
  const s3 = new S3rver({ address: HOST, port: port('S3', 4568), silent: true, directory });
  await s3.run();
  const stop = () => { fs.rmSync(directory, { recursive: true, force: true }); process.exit(0); };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
  console.log('AWS stand-in listening on', HOST);
}

main().catch((e) => { console.error(e); process.exit(1); });
