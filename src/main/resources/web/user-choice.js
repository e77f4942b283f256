// Choice cards: rendered by WebViewMessageListPro (RENDER_FUNCTION / REMOVE_FUNCTION), answered through proSubmitUserChoice.
function dbeaverAddUserChoice(args) {
    const card = document.createElement('form');
    card.className = 'user-choice';
    card.dataset.promptId = args.promptId;
    const question = document.createElement('div');
    question.className = 'user-choice-question';
    question.textContent = args.question;
    card.append(question);
    for (const choice of args.choices) {
        const label = document.createElement('label');
        const input = document.createElement('input');
        input.type = args.multiSelect ? 'checkbox' : 'radio';
        input.name = 'choice';
        input.value = choice;
        label.append(input, document.createTextNode(' ' + choice));
        card.append(label);
    }
    let custom = null;
    if (args.allowCustom) {
        custom = document.createElement('input');
        custom.type = 'text';
        custom.placeholder = args.customHint;
        card.append(custom);
    }
    const submit = document.createElement('button');
    submit.type = 'submit';
    submit.textContent = 'Submit';
    card.append(submit);
    card.addEventListener('submit', (event) => {
        event.preventDefault();
        const values = Array.from(card.querySelectorAll('input[name=choice]:checked'), (input) => input.value);
        const text = custom ? custom.value.trim() : '';
        let value;
        if (args.multiSelect) {
            if (text) {
                values.push(text);
            }
            value = values.length ? JSON.stringify(values) : null;
        } else {
            value = text || values[0] || null;
        }
        if (value !== null) {
            proSubmitUserChoice(args.promptId, value);
            card.remove();
        }
    });
    (document.getElementById('messages') || document.body).append(card);
    card.scrollIntoView();
}

function dbeaverRemoveUserChoice(promptId) {
    for (const card of document.querySelectorAll('.user-choice')) {
        if (card.dataset.promptId === promptId) {
            card.remove();
        }
    }
}
