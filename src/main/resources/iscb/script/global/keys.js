{
  "var": "声明变量：var a = 1;",
  "if": "条件：if (a > 1) { ... } else { ... }",
  "else": "条件不成立时执行",
  "return": "返回脚本的结果",
  "true": "真",
  "false": "假",
  "null": "空值",
  "is": "类型判断：x is Map、x is List",
  "NOW": "当前时间，可加减时间长度：NOW-1小时",
  "TODAY": "当天0点，可加减时间长度：TODAY+12小时、TODAY-3天",
  "L": "L(x)：转为长整数，日期为其毫秒数：L(NOW)",
  "String.ParseJson": "String.ParseJson(text)：解析 JSON 文本为 Map 或 List",
  "HttpAccess": "HttpAccess(url, method, data, charset, timeout, headers)：发送 HTTP 请求（Map 请求体按 Content-Type 编码为表单或 JSON），返回 {result, code}"
}
