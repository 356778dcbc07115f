%dw 2.0
output application/yaml
---
{
  http: {port: port},
  agent: {name: payload.assetId, gateway: agentGW}
}
