// Stand-in for DingTalk's open API, for local runs and tests: the oapi host (gettoken, departments, users)
// and the api host (Yida forms and processes) on one port, in memory, loaded from seed.json beside it.
// Usage: node stubs/dingtalk.js PORT APPKEY APPSECRET
const http = require('http');
const crypto = require('crypto');
const seed = require('./seed.json');
const [port, appKey, appSecret] = process.argv.slice(2);

const tokens = new Set();
const depts = seed.departments;
const users = seed.users;
const instances = new Map(seed.instances.map(item => [item.id, item]));

// Yida reads back members as names plus their userIds, and associations with their JSON text
function view(data) {
  const out = { ...data };
  for (const [key, value] of Object.entries(data)) {
    if (key.endsWith('_id')) continue;
    if (key.startsWith('employeeField_')) {
      const ids = [].concat(value || []);
      out[key] = ids.map(id => (users.find(user => user.userid === id) || { name: id }).name);
      out[key + '_id'] = ids;
    } else if (key.startsWith('associationFormField_')) {
      out[key + '_id'] = JSON.stringify(value);
    } else if (key.startsWith('tableField_') && Array.isArray(value)) {
      out[key] = value.map(view);
    }
  }
  return out;
}

function search(params, condition) {
  const fields = JSON.parse(condition || '{}');
  const all = [...instances.values()].filter(item => item.formUuid === params.formUuid
    && (!params.approvedResult || item.approvedResult === params.approvedResult)
    && Object.entries(fields).every(([key, value]) => String(item.formData[key]) === String(value)));
  return page(all, params.currentPage || params.pageNumber, params.pageSize);
}

function page(rows, pageNumber = 1, pageSize = 10) {
  const start = (pageNumber - 1) * pageSize;
  return { totalCount: rows.length, data: rows.slice(start, start + Number(pageSize)) };
}

function store(params) {
  const id = crypto.randomUUID();
  instances.set(id, { id, formUuid: params.formUuid, processCode: params.processCode, formData: JSON.parse(params.formDataJson) });
  return { result: id };
}

function find(id) {
  const item = instances.get(id);
  if (!item) throw { status: 400, code: 'Forms.InstanceNotFound', message: '表单实例不存在: ' + id };
  return item;
}

function oapi(path, query, body) {
  if (path === '/gettoken') {
    if (query.appkey !== appKey || query.appsecret !== appSecret) return { errcode: 40089, errmsg: '不合法的appkey或appsecret' };
    const token = crypto.randomUUID();
    tokens.add(token);
    return { errcode: 0, errmsg: 'ok', access_token: token, expires_in: 7200 };
  }
  if (!tokens.has(query.access_token)) return { errcode: 88, errmsg: '不合法的access_token' };
  if (path === '/topapi/v2/department/listsub') {
    return { errcode: 0, result: depts.filter(dept => dept.parent_id === Number(body.dept_id)) };
  }
  if (path === '/topapi/v2/user/get') {
    const user = users.find(item => item.userid === body.userid);
    return user ? { errcode: 0, result: user } : { errcode: 60121, errmsg: '找不到该用户: ' + body.userid };
  }
  if (path === '/topapi/v2/user/create') {
    if (users.some(item => item.userid === body.userid)) return { errcode: 60102, errmsg: 'userid在公司中已存在' };
    if (users.some(item => item.mobile === body.mobile)) return { errcode: 60104, errmsg: '手机号码在公司中已注册' };
    const user = { userid: body.userid || crypto.randomUUID(), name: body.name, mobile: body.mobile,
      dept_id_list: String(body.dept_id_list).split(',').map(Number) };
    users.push(user);
    return { errcode: 0, result: { userid: user.userid } };
  }
}

function api(method, path, params) {
  let match;
  if (method === 'GET' && (match = path.match(/^\/v1\.0\/yida\/forms\/instances\/([^/]+)$/))) {
    const item = find(decodeURIComponent(match[1]));
    return { formInstId: item.id, formUuid: item.formUuid, formData: view(item.formData) };
  }
  if (method === 'GET' && path.startsWith('/v1.0/yida/forms/innerTables/')) {
    const rows = find(params.formInstanceId).formData[params.tableFieldId] || [];
    return page(rows.map(view), params.pageNumber, params.pageSize);
  }
  if (method === 'POST' && (path === '/v1.0/yida/forms/instances/search' || path === '/v2.0/yida/forms/instances/advances/queryAll')) {
    const result = search(params, path.startsWith('/v2.0') ? params.searchCondition : params.searchFieldJson);
    result.data = result.data.map(item => ({ formInstanceId: item.id, formUuid: item.formUuid, formData: view(item.formData) }));
    return result;
  }
  if (method === 'POST' && path === '/v1.0/yida/processes/instances') {
    const result = search(params, params.searchFieldJson);
    result.data = result.data.map(item => ({ processInstanceId: item.id, formUuid: item.formUuid, data: view(item.formData) }));
    return result;
  }
  if (method === 'POST' && path === '/v1.0/yida/forms/instances') return store(params);
  if (method === 'POST' && path === '/v1.0/yida/processes/instances/start') return store(params);
  if (method === 'PUT' && path === '/v1.0/yida/forms/instances') {
    Object.assign(find(params.formInstanceId).formData, JSON.parse(params.updateFormDataJson));
    return {};
  }
}

http.createServer((req, res) => {
  let text = '';
  req.on('data', chunk => text += chunk);
  req.on('end', () => {
    const url = new URL(req.url, 'http://127.0.0.1');
    const query = Object.fromEntries(url.searchParams);
    let status = 200, answer;
    try {
      const body = text ? JSON.parse(text) : {};
      if (!url.pathname.startsWith('/v1.0') && !url.pathname.startsWith('/v2.0')) {
        answer = oapi(url.pathname, query, body);
      } else if (!tokens.has(req.headers['x-acs-dingtalk-access-token'])) {
        throw { status: 401, code: 'InvalidAuthentication', message: '不合法的access_token' };
      } else {
        answer = api(req.method, url.pathname, { ...query, ...body });
      }
      if (!answer) throw { status: 404, code: 'NotFound', message: '接口不存在: ' + req.method + ' ' + url.pathname };
    } catch (error) {
      status = error.status || 400;
      answer = { code: error.code || 'InvalidParameter', message: error.message };
    }
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(answer));
  });
}).listen(Number(port), '127.0.0.1', () => console.log('dingtalk stand-in listening on 127.0.0.1:' + port));
