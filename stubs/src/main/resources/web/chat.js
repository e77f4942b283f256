/* Stand-in for the host application: the chat view's page script, called by the view. */
function clearChat() {
    document.getElementById('messages').replaceChildren();
}

function addMessage(message) {
    const div = document.createElement('div');
    div.className = 'message ' + message.role;
    const role = document.createElement('div');
    role.className = 'role';
    role.textContent = message.role;
    const content = document.createElement('div');
    content.className = 'content';
    content.textContent = message.content;
    div.append(role, content);
    document.getElementById('messages').append(div);
    div.scrollIntoView();
}

function setBusy(state) {
    document.getElementById('busy').hidden = !state.busy;
}
