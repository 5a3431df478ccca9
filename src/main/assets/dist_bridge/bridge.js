// Placeholder pages' end of the native bridge. A button posts a call with window.postMessage,
// which the native side relays to __STANDALONE_BRIDGE; the native side's own messages arrive as
// document "message" events whose data is "react{...}", and its calls are answered by id.
var PREFIX = "page";
var nextId = 0;

function show(text) {
    var line = document.createElement("div");
    line.textContent = text;
    document.getElementById("log").appendChild(line);
}

function post(message) {
    window.postMessage(PREFIX + JSON.stringify(message), "*");
}

function call(method, parameters) {
    post({ source: PREFIX, id: ++nextId, method: method, parameters: parameters || [], hasResult: true });
}

function callWithText(method) {
    call(method, [document.getElementById("text").value]);
}

document.addEventListener("message", function (event) {
    var data = String(event.data);
    if (data.indexOf("react") !== 0) {
        return;
    }
    var message = JSON.parse(data.substring(data.indexOf("{")));
    show(data);
    if (message.method !== undefined && message.hasResult) {
        post({ source: PREFIX, id: message.id, result: true });
    }
});
