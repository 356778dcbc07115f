%dw 2.0
output application/xml
---
{
  mule @(xmlns: "http://www.mulesoft.org/schema/mule/core", "xmlns:http": "http://www.mulesoft.org/schema/mule/http", "xmlns:xsi": "http://www.w3.org/2001/XMLSchema-instance",
    "xsi:schemaLocation": "http://www.mulesoft.org/schema/mule/core http://www.mulesoft.org/schema/mule/core/current/mule.xsd http://www.mulesoft.org/schema/mule/http http://www.mulesoft.org/schema/mule/http/current/mule-http.xsd"): {
    "configuration-properties" @(file: "config.yaml"): {},
    ((payload.modules default []) map (module) -> {"import" @(file: "$(env.modulesPath)/$(module).xml"): {}}),
    "http:listener-config" @(name: "$(exchange.assetId)-listener"): {
      "http:listener-connection" @(host: "0.0.0.0", port: "\${http.port}"): {}
    },
    (payload.agents map (agent) -> {
      flow @(name: agent.name): {
        "http:listener" @("config-ref": "$(exchange.assetId)-listener", path: "/$(agent.name)/*"): {},
        (if (env.lowerEnv) {logger @(level: "DEBUG", message: "#[payload]"): {}} else {}),
        "http:request" @(method: "#[attributes.method]", url: agent.url): {}
      }
    })
  }
}
