// Sample script URL: getPlayUrl gets the id after ".js/" and asks the sample server, through HttpBridge, where that stream is.
function getPlayUrl(id) {
    return HttpBridge.get("{{BASE}}/scripts/" + id + ".txt");
}
